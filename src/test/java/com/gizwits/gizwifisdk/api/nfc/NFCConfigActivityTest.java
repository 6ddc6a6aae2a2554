/*
 * Drives NFCConfigActivity under Robolectric with NFC reported as present and on, a Type2Tag
 * instance as the tag, and a main-looper Handler in MessageHandler that collects what the activity
 * sends. Messages with what 10 go to process as configure steps, and those with what 5 go to
 * results as JSON strings. Each test builds the activity from an intent carrying Wi-Fi settings,
 * sn 7 and a 60 second timeout, may touch the tag, then checks the tag bytes, the messages and
 * whether the activity finishes.
 */
package com.gizwits.gizwifisdk.api.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.api.MessageHandler;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import nfc.Type2Tag;

@RunWith(RobolectricTestRunner.class)
public class NFCConfigActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both lists are filled on the main looper, so tests read them only after idling it.
     */
    private final List<Object> process = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final Type2Tag tag = new Type2Tag();
    private NfcAdapter adapter;

    @Before
    public void setUp() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        MessageHandler.getSingleInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10) {
                    process.add(msg.obj);
                } else if (msg.what == 5) {
                    results.add((String) msg.obj);
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the shared handler so that later tests and other classes do not post into these
        // lists.
        MessageHandler.getSingleInstance().setHandler(null);
    }

    /**
     * timeout is a long in milliseconds; the cancel test advances 60 seconds to reach it.
     */
    private ActivityController<NFCConfigActivity> start(String ssid, String bssid) {
        Intent intent = new Intent(context, NFCConfigActivity.class)
                .putExtra("ssid", ssid).putExtra("pwd", "12345678").putExtra("ip", "")
                .putExtra("bssid", bssid).putExtra("sn", 7).putExtra("timeout", 60000L);
        return Robolectric.buildActivity(NFCConfigActivity.class, intent);
    }

    /**
     * setup runs create, start and resume before the tag intent arrives, and the idle then runs
     * any work the activity posted in response.
     */
    private NFCConfigActivity touchTag(ActivityController<NFCConfigActivity> controller) {
        controller.setup();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.discover()));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Builds the bytes expected from tag.read(48): a leading 1, the flag, the bytes 0x55 0xAA,
     * then fields s, p, i and b, each written as letter, length and bytes, padded with zeros to a
     * multiple of 4. For ssid home with no bssid this gives 4+6+10+2+2 = 24 bytes, which needs no
     * padding.
     */
    private static byte[] packet(int flag, byte[] ssid, byte[] bssid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(flag);
        out.write(0x55);
        out.write(0xAA);
        out.write('s');
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write('p');
        out.write(8);
        out.write("12345678".getBytes(), 0, 8);
        out.write('i');
        out.write(0);
        out.write('b');
        out.write(bssid.length);
        out.write(bssid, 0, bssid.length);
        while (out.size() % 4 != 0) {
            out.write(0);
        }
        return out.toByteArray();
    }

    @Test
    public void writesTheWifiSettingsToTheTagAndCloses() {
        NFCConfigActivity activity = touchTag(start("home", ""));
        assertArrayEquals(packet(0, "home".getBytes(), new byte[0]), tag.read(48));
        assertEquals(24, tag.read(0).length);
        assertEquals(List.of(GizConfigureProcess.GizConfigureDidBecomeActive,
                GizConfigureProcess.GizConfigureDidSendDataSuccess), process);
        assertEquals("操作成功", activity.tv_tip2.getText().toString());
        // Right after the write the activity is still open; it finishes only once a second of
        // looper time passes, and success sends no result message.
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void chineseSsidIsSentEscapedWithTheBssid() {
        touchTag(start("家里", "aa:bb:cc:dd:ee:0f"));
        byte[] bssid = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x0F};
        // The non-ASCII SSID is expected as the ASCII escaped text shown, and aa:bb:cc:dd:ee:0f as
        // six raw bytes, with flag 1; that packet is 4+14+10+2+8 = 38 bytes, padded to 40.
        assertArrayEquals(packet(1, "%BC%D2%C0%EF".getBytes(), bssid), tag.read(48));
    }

    @Test
    public void aRefusedWriteReportsFailureAndStays() {
        // The tag refuses writes, so the last step must be the failure. The activity stays open
        // for another touch even after a second has passed.
        tag.setRefuseWrites(true);
        NFCConfigActivity activity = touchTag(start("home", ""));
        assertEquals(GizConfigureProcess.GizConfigureDidSendDataFailed, process.get(process.size() - 1));
        assertEquals("写入失败,请重新靠近标签", activity.tv_tip2.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nfcOffReportsNotSupportedAndCloses() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With NFC off only create runs. The activity finishes at once and posts one result:
        // errorCode from GIZ_SDK_NOT_SUPPORT_NFC, the intent's sn and cmd 1012. It sends no
        // process step, not even the active one.
        NFCConfigActivity activity = start("home", "").create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals(GizWifiErrorCode.GIZ_SDK_NOT_SUPPORT_NFC.getResult(), result.getInt("errorCode"));
        assertEquals(7, result.getInt("sn"));
        assertEquals(1012, result.getInt("cmd"));
        assertTrue(process.isEmpty());
    }

    @Test
    public void cancelReportsStoppedButTheTimeoutDoesNot() throws Exception {
        ActivityController<NFCConfigActivity> cancelled = start("home", "").setup();
        // The cancel button finishes the activity; once it is destroyed and the looper is idled, a
        // result with GIZ_SDK_ONBOARDING_STOPPED is posted.
        cancelled.get().btn_cancel.performClick();
        assertTrue(cancelled.get().isFinishing());
        cancelled.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GizWifiErrorCode.GIZ_SDK_ONBOARDING_STOPPED.getResult(),
                new JSONObject(results.get(0)).getInt("errorCode"));

        // Cleared so the second half checks only what the timed-out activity sends.
        results.clear();
        ActivityController<NFCConfigActivity> timedOut = start("home", "").setup();
        // Advancing 60 seconds reaches the intent's 60000 ms timeout; that path also finishes the
        // activity but must post no result.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(timedOut.get().isFinishing());
        timedOut.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
