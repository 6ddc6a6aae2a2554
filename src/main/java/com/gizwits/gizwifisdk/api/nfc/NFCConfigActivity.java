/*
 * Runs an NFC screen that writes Wi-Fi settings taken from its launch intent onto a tag held
 * against the phone. onCreate reads the settings, enables tag dispatch, arms a timeout message and
 * reports that it has started. Each tag delivered to onNewIntent is connected through a
 * TagTechnologyRequest and handed to startConfig. startConfig packs the settings into one byte
 * buffer and splits it into six-byte write commands in commandList. transceive sends those
 * commands one after another, shows success after the last one and then finishes. Progress and
 * results go to the handler held by MessageHandler, and onDestroy uses isWriteSuccess and
 * isTimeout to decide whether a stop result is still owed.
 */
package com.gizwits.gizwifisdk.api.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.MessageHandler;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown as a bottom-aligned sheet whose whole layout is built in code by initView; no layout
 * resource is inflated.
 */
public class NFCConfigActivity extends Activity {

    /**
     * Upper-case hex digits indexed by a nibble value from 0 to 15; bytesToHex reads it.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    NfcAdapter adapter;
    PendingIntent mPendingIntent;
    IntentFilter[] mIntentFilter;
    /**
     * Names compared with TagTechnologyRequest.getTechType() in transceive to choose which handle
     * class to cast to.
     */
    private static final String MifareClassicType = "MifareClassic";
    private static final String IsoDepType = "IsoDep";
    private static final String MifareUltralightType = "MifareUltralight";
    private static final String NdefType = "Ndef";
    private static final String NfcAType = "NfcA";
    private static final String NfcBType = "NfcB";
    private static final String NfcFType = "NfcF";
    private static final String NfcVType = "NfcV";

    /**
     * Tech names that can be passed to TagTechnologyRequest; onCreate adds only MifareIOS of these
     * three.
     */
    private static final String MifareIOS = "mifare";
    private static final String FelicaIOS = "felica";
    private static final String Iso15693IOS = "iso15693";

    /**
     * Stays null when the adapter is missing or disabled; transceive and onDestroy both test for
     * that.
     */
    private TagTechnologyRequest techRequest = null;

    /**
     * Launch-intent extras read in onCreate; onNewIntent passes the four strings to startConfig as
     * arguments.
     */
    String ssid;
    String pwd;
    String ip;
    String bssid;
    /**
     * Echoed as "sn" in every callBack result.
     */
    int configSN;
    /**
     * Delay in milliseconds before message 101 ends the screen; a missing "timeout" extra gives 0,
     * so the message is due at once.
     */
    long timeout;

    NFCBgLinearlayout linearLayout;
    NFCCancelButton btn_cancel;
    NFCTouchView view;
    TextView tv_tip;
    TextView tv_tip2;
    /**
     * Cleared and refilled by each startConfig call; transceive walks it by index from 0.
     */
    private List<byte[]> commandList = new ArrayList<>();

    /**
     * Read in onDestroy: if either flag is set, no ONBOARDING_STOPPED result is sent.
     */
    boolean isWriteSuccess = false;
    boolean isTimeout = false;

    /**
     * dispatchMessage is overridden rather than handleMessage, so any message delivered here,
     * whatever its what, marks a timeout and closes the screen. For that reason the success path
     * in transceive uses a separate Handler to finish.
     */
    Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            isTimeout = true;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        adapter = NfcAdapter.getDefaultAdapter(this);
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        ip = getIntent().getStringExtra("ip");
        bssid = getIntent().getStringExtra("bssid");
        configSN = getIntent().getIntExtra("sn", 0);
        timeout = getIntent().getLongExtra("timeout", 0);
        SDKLog.e("nfcconfig:" + ssid + " " + ip + " " + bssid);
        // A missing adapter and a disabled one are handled the same way: report NOT_SUPPORT_NFC
        // and finish without arming dispatch or the timeout.
        if (adapter != null && adapter.isEnabled()) {
            //传递给设备控制器消息
            updateConfigProcess(GizConfigureProcess.GizConfigureDidBecomeActive);

            // SINGLE_TOP makes dispatched tags return to this running instance through onNewIntent
            // instead of starting a new copy of the activity.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter filter3 = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            try {
                // Lets the NDEF filter match a tag with any MIME type.
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            mIntentFilter = new IntentFilter[]{filter, filter2, filter3};

            // Tech names handed to TagTechnologyRequest, which chooses the handle that onNewIntent
            // connects and that transceive later uses.
            ArrayList arrayList = new ArrayList();
            arrayList.add(MifareIOS);
            arrayList.add(NfcAType);
            arrayList.add(NdefType);

            techRequest = new TagTechnologyRequest(arrayList);

            // The what value 101 is the one onDestroy removes; the handler ignores it when the
            // message arrives.
            handler.sendEmptyMessageDelayed(101, timeout);
        } else {
            callBack(GizWifiErrorCode.GIZ_SDK_NOT_SUPPORT_NFC);
            finish();
        }
    }

    /**
     * Builds a transparent RelativeLayout holding a vertical LinearLayout: a title tip, the touch
     * view, a hint and a cancel button. The padding of 100 is in raw pixels, while the other sizes
     * go through getDp.
     */
    public void initView() {
        RelativeLayout rlRelativeLayout = new RelativeLayout(this);
        rlRelativeLayout.setBackgroundColor(getColor(android.R.color.transparent));

        linearLayout = new NFCBgLinearlayout(this);
        linearLayout.setPadding(100, 100, 100, 100);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(getColor(android.R.color.transparent));
        rlRelativeLayout.setPadding(20,0,20,0);
        rlRelativeLayout.addView(linearLayout);
        // The parent sets the layout params in addView, so this read and cast must come after
        // addView, when the params are RelativeLayout.LayoutParams; before that they are null.
        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        linearLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        linearLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        linearLayout.setLayoutParams(linearLayoutParams);

        setContentView(rlRelativeLayout);

        tv_tip = new TextView(this);
        tv_tip.setText("已准备好扫描");
        tv_tip.setGravity(Gravity.CENTER);
        tv_tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        tv_tip.setTextColor(getColor(android.R.color.darker_gray));
        linearLayout.addView(tv_tip);

        view = new NFCTouchView(this);
        linearLayout.addView(view);
        // As above, the params exist only after addView, and they are LinearLayout.LayoutParams
        // because the parent is a LinearLayout.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        linearParams.height = getDp(110);
        linearParams.width = getDp(110);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.topMargin = getDp(50);
        view.setBackgroundColor(getColor(android.R.color.transparent));
        view.setLayoutParams(linearParams);

        tv_tip2 = new TextView(this);
        tv_tip2.setText("请靠近标签，建议停留3s以上");
        tv_tip2.setGravity(Gravity.CENTER);
        tv_tip2.setPadding(0, getDp(50), 0, 0);
        tv_tip2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv_tip2.setTextColor(getColor(android.R.color.black));
        linearLayout.addView(tv_tip2);

        btn_cancel = new NFCCancelButton(this);
        linearLayout.addView(btn_cancel);
        btn_cancel.setText("取消");
        btn_cancel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnlinearParams = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
        btnlinearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnlinearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        btnlinearParams.topMargin = getDp(50);
        btn_cancel.setLayoutParams(btnlinearParams);
        btn_cancel.setTextColor(getColor(android.R.color.black));
        btn_cancel.setBackgroundColor(getColor(android.R.color.transparent));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here leads to onDestroy, which reports ONBOARDING_STOPPED when
                // techRequest is set and neither a write success nor a timeout has been recorded.
                finish();
            }
        });

        // Applied to the window after setContentView: full width, content height, pinned to the
        // bottom of the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; at density 2.0,
     * getDp(110) returns 220.
     */
    public int getDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch may only be active while the activity is resumed, so it is turned on
        // here and off in onPause. Because finish() in onCreate skips onResume, adapter and
        // mPendingIntent are set whenever this runs.
        adapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilter, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The decoded text is only logged; it does not affect the write.
        String result = readNfcTag(intent);
        String action = intent.getAction();
        if (!TextUtils.isEmpty(result)) {
            Log.e("getTag", result + " " + action);
        } else {
            Log.e("getTag", "error " + action);
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Only a tag delivered with ACTION_TAG_DISCOVERED is connected and written; the NDEF and
        // TECH branches only look up the tag.
        if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Ndef ndefTag = Ndef.get(tag);
            Parcelable[] parcelables = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        } else if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            boolean ndef = Arrays.asList(tag.getTechList()).
                    contains(Ndef.class.getName());
            if (ndef) {
                Ndef.get(tag);
            }
        } else if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            for (int i = 0; i < tag.getTechList().length; i++) {
                Log.e("getTag", "getTag " + tag.getTechList()[i]);
            }
            // startConfig runs whatever connect returns; the result is only logged.
            boolean connectResult = techRequest.connect(tag);
            Log.e("getTag", "connectResult:" + connectResult);
            startConfig(ssid, pwd, ip, bssid);
        }
    }

    /**
     * Each char below 128 takes one byte, each below U+0800 two, and every other char is written as
     * a 3-byte sequence. "a中" fills 4 of the 6 reserved bytes and the array is trimmed to 4.
     */
    public static byte[] getUTF8BytesFromGBKString(String gbkStr) {
        int n = gbkStr.length();
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int m = gbkStr.charAt(i);
            // Plain ASCII passes through as one byte, so an all-ASCII string comes back at its own
            // length.
            if (m < 128 && m >= 0) {
                utfBytes[k++] = (byte) m;
                continue;
            }
            if (m < 0x800) {
                utfBytes[k++] = (byte) (0xc0 | (m >> 6));
                utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
                continue;
            }
            // A char holds only 16 bits, so m >> 12 is at most 0xF and the lead byte stays between
            // 0xE0 and 0xEF. Surrogate halves are each encoded on their own as three bytes.
            utfBytes[k++] = (byte) (0xe0 | (m >> 12));
            utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
            utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
        }
        // Trims the array to the bytes written; an empty string returns an empty array.
        if (k < utfBytes.length) {
            byte[] copy = new byte[k];
            System.arraycopy(utfBytes, 0, copy, 0, k);
            return copy;
        }
        return utfBytes;
    }

    /**
     * Builds this byte layout: 0x01, the Chinese-SSID flag, 0x55, 0xAA, then four fields tagged
     * 's', 'p', 'i' and 'b', each written as tag, length and bytes. It then cuts the layout into
     * commands and starts the send at index 0.
     */
    public void startConfig(String ssid, String pwd, String ip, String bssid) {
        byte[] ssidByte = new byte[0];
        byte[] pwdByte = new byte[0];
        byte[] ipByte = new byte[0];
        byte[] bssidByte = new byte[0];
        try {
            boolean isChinessSSID = false;
            int offset = 0;
            if (!TextUtils.isEmpty(ssid)) {
                isChinessSSID = isContainChinese(ssid);

                // URLEncoder replaces each non-ASCII char with %XX escapes of its GBK bytes and
                // each space with '+', so the result is pure ASCII. It is computed for any
                // non-empty SSID but used only when the SSID holds a CJK char.
                String chinessSSID = URLEncoder.encode(ssid, "GBK");
                if (isChinessSSID) {
                    ssidByte = chinessSSID.getBytes("UTF-8");
                } else {
                    ssidByte = ssid.getBytes("UTF-8");
                }
            }
            if (!TextUtils.isEmpty(pwd)) {
                pwdByte = pwd.getBytes("UTF-8");
            }
            if (!TextUtils.isEmpty(ip)) {
                ipByte = ip.getBytes("UTF-8");
            }
            if (!TextUtils.isEmpty(bssid)) {
                // BSSID bytes are sent only for a colon-separated BSSID together with a Chinese
                // SSID; in every other case the 'b' field has length 0. Each part must have at
                // least two characters, or charAt(1) throws.
                if (bssid.contains(":")) {
                    if (isChinessSSID) {
                        String[] bssidstr = bssid.toUpperCase().split(":");
                        bssidByte = new byte[bssidstr.length];
                        for (int i = 0; i < bssidstr.length; i++) {
                            // Two hex digits become one byte: "aa" is upper-cased to "AA", and 10
                            // << 4 | 10 gives 0xAA. Characters after the second one in a part are
                            // ignored.
                            bssidByte[i] = (byte) (charToByte(bssidstr[i].charAt(0)) << 4 | charToByte(bssidstr[i].charAt(1)));
                        }
                    }
                }
            }
            // Six header bytes, the three other tag and length pairs, and the field bytes. For
            // SSID "ab" with empty pwd, empty ip and no BSSID: 6+2+2+0+2+0+2+0 = 14 bytes.
            byte[] commondByte = new byte[6 + ssidByte.length + 1 + 1 + pwdByte.length + 1 + 1 + ipByte.length + 1 + 1 + bssidByte.length];
            commondByte[offset++] = 0x01;
            // Tells the reader whether the SSID bytes are the GBK percent-escaped form.
            commondByte[offset++] = (byte) (isChinessSSID ? 0x01 : 0x00);
            commondByte[offset++] = 0x55;
            commondByte[offset++] = (byte) 0xAA;
            commondByte[offset++] = "s".getBytes("UTF-8")[0];
            // The length byte keeps only the low 8 bits, so a 300-byte field would record 44.
            commondByte[offset++] = (byte) (ssidByte.length & 0xff);
            System.arraycopy(ssidByte, 0, commondByte, offset, ssidByte.length);
            offset += ssidByte.length;

            commondByte[offset++] = "p".getBytes("UTF-8")[0];
            commondByte[offset++] = (byte) (pwdByte.length & 0xff);
            System.arraycopy(pwdByte, 0, commondByte, offset, pwdByte.length);
            offset += pwdByte.length;

            commondByte[offset++] = "i".getBytes("UTF-8")[0];
            commondByte[offset++] = (byte) (ipByte.length & 0xff);
            System.arraycopy(ipByte, 0, commondByte, offset, ipByte.length);
            offset += ipByte.length;

            commondByte[offset++] = "b".getBytes("UTF-8")[0];
            commondByte[offset++] = (byte) (bssidByte.length & 0xff);
            System.arraycopy(bssidByte, 0, commondByte, offset, bssidByte.length);
            offset += bssidByte.length;
            Log.e("commond:", "length " + commondByte.length);
            commandList.clear();
            // Each command is 0xA2, a page number starting at 48, and four payload bytes. For the
            // 14-byte example, pages 48 to 50 carry 12 bytes and page 51 carries the last 2
            // followed by two zero bytes.
            int count = commondByte.length / 4;
            for (int i = 0; i < count; i++) {
                byte[] command = new byte[6];
                command[0] = (byte) 0xA2;
                command[1] = (byte) (48 + i);
                System.arraycopy(commondByte, i * 4, command, 2, 4);
                commandList.add(command);
            }
            int last = commondByte.length % 4;
            if (last != 0) {
                byte[] command = new byte[6];
                command[0] = (byte) 0xA2;
                command[1] = (byte) (48 + count);
                System.arraycopy(commondByte, count * 4, command, 2, last);
                commandList.add(command);
            }
            // Any encoding failure above lands in the catch below before commandList is filled, so
            // nothing is sent.
            transceive(0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends command number count and, if it succeeds, calls itself with count + 1, so the commands
     * go out strictly in order on the calling thread. Reaching the list size means every command
     * was accepted.
     */
    public void transceive(int count) {
        if (count >= commandList.size()) {
            updateConfigProcess(GizConfigureProcess.GizConfigureDidSendDataSuccess);
            isWriteSuccess = true;
            btn_cancel.setVisibility(View.INVISIBLE);
            tv_tip.setVisibility(View.INVISIBLE);
            view.setLike();
            tv_tip2.setText("操作成功");
            // A fresh Handler is used because a message sent to the field handler would set
            // isTimeout; here the screen closes one second after success and isWriteSuccess stays
            // true.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
            return;
        }
        byte[] bytes = commandList.get(count);
        byte[] resultBytes = new byte[0];
        // The lock is re-entrant, so the recursive call inside this block takes it again without
        // blocking.
        synchronized (this) {
            if (techRequest != null) {
                try {
                    String tech = techRequest.getTechType();
                    TagTechnology baseTechHandle = techRequest.getTechHandle();
                    if (tech.equals(NfcAType)) {
                        NfcA techHandle = (NfcA) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(NfcBType)) {
                        NfcB techHandle = (NfcB) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(NfcFType)) {
                        NfcF techHandle = (NfcF) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(NfcVType)) {
                        NfcV techHandle = (NfcV) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(IsoDepType)) {
                        IsoDep techHandle = (IsoDep) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(MifareClassicType)) {
                        MifareClassic techHandle = (MifareClassic) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    } else if (tech.equals(MifareUltralightType)) {
                        MifareUltralight techHandle = (MifareUltralight) baseTechHandle;
                        resultBytes = techHandle.transceive(bytes);
                    }
                    Log.e("getTag", bytesToHex(resultBytes));
                    // Recursion happens inside the try, so a failure at any later index is also
                    // caught here, and the chain stops at that command.
                    transceive(count + 1);
                } catch (Exception e) {
                    // The user can bring the tag back; the next onNewIntent rebuilds commandList
                    // and restarts at index 0.
                    updateConfigProcess(GizConfigureProcess.GizConfigureDidSendDataFailed);
                    isWriteSuccess = false;
                    tv_tip2.setText("写入失败,请重新靠近标签");
                }
            }
        }

    }

    /**
     * Returns true on the first char in U+4E00 to U+9FA5; an empty string or one with no such char
     * returns false.
     */
    public static boolean isContainChinese(String text) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(text);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Two upper-case digits per byte; the & 0xFF turns a negative byte into 0 to 255, so (byte) -1
     * becomes "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the value 0 to 15 of an upper-case hex digit; any other char gives -1.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Returns the text of the first record of the first NDEF message when it is a well-known Text
     * record. Any other action, a missing message extra, a non-text record or any exception while
     * parsing gives null.
     */
    public static String readNfcTag(Intent intent) {
        String mTagText = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            int contentSize = 0;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    contentSize += msgs[i].toByteArray().length;
                }
            }
            if (msgs != null) {
                try {
                    // An empty message or record array throws here; the catch below turns that
                    // into a null result.
                    NdefRecord record = msgs[0].getRecords()[0];
                    mTagText = parseTextRecord(record);
                } catch (Exception e) {
                }
            }
        }
        return mTagText;
    }

    private static String parseTextRecord(NdefRecord ndefRecord) {
        String s = null;
        if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            try {
                byte[] payload = ndefRecord.getPayload();
                // In the status byte, bit 7 (octal 0200) selects UTF-16 and the low six bits
                // (octal 0077) give the language code length. For 0x02, "en", "hi", the text is
                // UTF-8 and starts at index 3.
                String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0077;
                String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                s = new String(payload, languageCodeLength + 1,
                        payload.length - languageCodeLength - 1, textEncoding);
            } catch (Exception e) {
                // Any decoding failure becomes IllegalArgumentException, which readNfcTag catches
                // and turns into null.
                throw new IllegalArgumentException();
            }
        }
        return s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot fire after the activity is gone.
        handler.removeMessages(101);
        // techRequest is set only when NFC was on; the tag it connected is released here.
        if (techRequest != null) {
            techRequest.close();
            // Only a user cancel or another close reports ONBOARDING_STOPPED. A successful write
            // and the timeout path both close without this callback, and so does NFC being off,
            // which has already reported NOT_SUPPORT_NFC.
            if (!isWriteSuccess && !isTimeout) {
                callBack(GizWifiErrorCode.GIZ_SDK_ONBOARDING_STOPPED);
            }
        }
    }

    /**
     * Sends a JSON result holding errorCode, the sn from the intent and cmd 1012 as message what
     * 5. It is silently skipped when MessageHandler has no handler.
     */
    public void callBack(GizWifiErrorCode gizWifiErrorCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", gizWifiErrorCode.getResult());
            jsonObject.put("sn", configSN);
            jsonObject.put("cmd", 1012);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = new Message();
        message.what = 5;
        message.obj = jsonObject.toString();
        Handler handler = MessageHandler.getSingleInstance().getHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Progress updates travel as message what 10 carrying the enum itself, unlike callBack, which
     * sends a JSON string as what 5.
     */
    private void updateConfigProcess(GizConfigureProcess gizConfigureProcess) {
        Message message = new Message();
        message.what = 10;
        message.obj = gizConfigureProcess;
        Handler handler = MessageHandler.getSingleInstance().getHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
}
