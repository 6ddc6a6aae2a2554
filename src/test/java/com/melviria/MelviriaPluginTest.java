/*
 * Runs the melviria Cordova plugin end to end against a local HttpServer that serves a fixed byte
 * body. setUp loads the page in a Robolectric CordovaActivity and gets the bridge secret through
 * the gap_init prompt. exec then calls the plugin the way page script would, and collect stores
 * the messages that come back. await keeps pulling queued messages and running the main looper
 * until one matches a callback id and status code. Downloaded files are written under
 * GizDownload.BASE_PATH.
 */
package com.melviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the plugin inside the Cordova framework and reaches it through the web view's bridge, as the
 * page's script does.
 */
@RunWith(RobolectricTestRunner.class)
public class MelviriaPluginTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * Shared by every test and refilled in each setUp with i cast to byte, so the values repeat
     * 0..127, -128..-1 across its 20000 bytes.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Bound to the loopback address with port 0, so the system picks a free port; url() reads the
     * port actually chosen.
     */
    private HttpServer server;
    /**
     * Counts every request the handler sees, so a test can show that a repeated download fetched
     * nothing.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ShadowWebView shadowWebView;
    private Object bridge;
    /**
     * Secret returned by the bridge's gap_init prompt; both exec and retrieveJsMessages must be
     * given it.
     */
    private int secret;
    /**
     * Incremented before use, so the first id is "melviria1", and ids never repeat within a test.
     */
    private int nextCallbackId;
    /** Messages received by the page: status, callback id and payload. */
    private final List<String[]> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/missing.bin")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("/slow.bin")) {
                // Sends a tenth of the body, then a little more every 50 ms for at most 10 s.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 200 writes of 100 bytes match the declared 20000-byte length; each write
                    // sends BODY's first 100 bytes again.
                    for (int i = 0; i < 200; i++) {
                        out.write(BODY, 0, 100);
                        // Flushing before the sleep lets the client see bytes, and so report
                        // progress, while the response is still open.
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    // The client went away.
                }
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            // Runs for all three branches and ends the exchange.
            exchange.close();
        });
        server.start();

        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl(PAGE);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWebView = shadowOf(webView);
        // Reports the page load as finished so Cordova treats the page as loaded before the bridge
        // is used.
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        JsPromptResult result = new JsPromptResult(r -> { });
        // Cordova's chrome client answers a "gap_init:0" prompt by putting the bridge secret into
        // the result; the result's handler does nothing.
        shadowWebView.getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        // Obtained as a plain Object, so exec and await reach its methods by reflection.
        bridge = shadowWebView.getJavascriptInterface("_cordovaNative");

        // Each test starts from an empty download folder.
        clearDownloads();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Recreates the folder, because the failures test deletes it.
        new File(GizDownload.BASE_PATH).mkdirs();
    }

    private static void clearDownloads() {
        File dir = new File(GizDownload.BASE_PATH);
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing, which is treated as an empty folder.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        dir.mkdirs();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** Calls the plugin as the page's cordova.exec does, and returns the callback id. */
    private String exec(String action, String url) throws Exception {
        String callbackId = "melviria" + (++nextCallbackId);
        // A null url gives an empty argument array; otherwise the arguments are [{"url": url}].
        String args = url == null ? "[]" : new JSONArray().put(new JSONObject().put("url", url)).toString();
        Method exec = bridge.getClass().getMethod("exec", int.class, String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        // The exec call may already return queued messages, such as a result produced at once;
        // storing them here lets a later await find them.
        collect((String) exec.invoke(bridge, secret, "melviria", action, callbackId, args));
        return callbackId;
    }

    /** Splits the bridge's packed messages ("len message" each) into status, callback id and payload. */
    private void collect(String packed) {
        int i = 0;
        // Stops at the end of the string, at null, or at a '*' character.
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            // The leading number is the length of the message that follows the space. For "9 S11
            // id sa", space is 1 and end is 1 + 1 + 9 = 11, which gives "S11 id sa", status "S11",
            // id "id" and payload "a" once the first character is dropped.
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            // A limit of 3 keeps any spaces inside the payload.
            String[] parts = packed.substring(space + 1, end).split(" ", 3);
            messages.add(new String[]{parts[0], parts[1], parts[2].substring(1)});
            i = end;
        }
    }

    /** Polls the bridge until the callback has a message with this status code, and returns its payload. */
    private String await(String callbackId, String status) throws Exception {
        Method retrieve = bridge.getClass().getMethod("retrieveJsMessages", int.class, boolean.class);
        retrieve.setAccessible(true);
        // Allows 500 polls, each at least 10 ms apart, so it waits at least 5 seconds before
        // failing.
        for (int tries = 0; tries < 500; tries++) {
            collect((String) retrieve.invoke(bridge, secret, false));
            for (String[] message : messages) {
                if (message[0].equals(status) && message[1].equals(callbackId)) {
                    // Removing the matched message lets a later await for the same callback and
                    // status get the next message; returning right away keeps the removal from
                    // breaking the for-each loop.
                    messages.remove(message);
                    return message[2];
                }
            }
            // Runs work the plugin posted to the main thread, which may be what queues the next
            // message.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no " + status + " for " + callbackId + " in " + messages.size() + " messages");
    }

    private JSONObject awaitStatus(String callbackId, String status, String want) throws Exception {
        // Discards messages whose status differs, such as several progress reports before
        // complete; the loop has no limit of its own, but each await call fails after its poll
        // limit.
        while (true) {
            JSONObject json = new JSONObject(await(callbackId, status));
            if (json.getString("status").equals(want)) {
                return json;
            }
        }
    }

    @Test
    public void downloadReportsProgressThenCompleteAndKeepsTheRecord() throws Exception {
        String url = url("firmware.bin");
        String callbackId = exec("download", url);
        JSONObject progress = awaitStatus(callbackId, "S11", "progress");
        assertEquals(url, progress.getString("url"));
        assertEquals(BODY.length, progress.getLong("totalSize"));
        assertTrue(progress.getLong("currentSize") > 0);

        JSONObject complete = awaitStatus(callbackId, "S11", "complete");
        File file = new File(GizDownload.BASE_PATH, "firmware.bin");
        assertEquals(url, complete.getString("url"));
        assertEquals(file.toURI().toString().replace("file:/", "file:///"), complete.getString("fileURL"));
        assertEquals(new File(GizDownload.BASE_PATH).toURI().toString().replace("file:/", "file:///"),
                complete.getString("fileDirURL") + "/");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // Downloaded already: complete at once from the record, nothing fetched.
        int fetched = requests.get();
        // Awaits the new exec's own callback id, so the first download's messages cannot match.
        JSONObject again = new JSONObject(await(exec("download", url), "S11"));
        assertEquals("complete", again.getString("status"));
        assertEquals(complete.getString("fileURL"), again.getString("fileURL"));
        assertEquals(complete.getString("fileDirURL"), again.getString("fileDirURL"));
        assertEquals(fetched, requests.get());

        // Only one record is expected, so the repeated download added no second entry.
        JSONArray all = new JSONArray(await(exec("getDownloadInfo", null), "S11"));
        assertEquals(1, all.length());
        JSONObject record = all.getJSONObject(0);
        assertEquals(url, record.getString("url"));
        assertEquals("firmware.bin", record.getString("fileName"));
        assertEquals("bin", record.getString("fileType"));
        assertEquals(BODY.length, record.getLong("currentSize"));
        assertEquals(BODY.length, record.getLong("totalSize"));
        assertEquals(complete.getString("fileURL"), record.getString("fileURL"));
        // Both times are only compared, since their exact values depend on when the download ran.
        assertTrue(record.getLong("createTime") <= record.getLong("updateTime"));

        JSONObject byUrl = new JSONObject(await(exec("getDownloadInfoByUrl", url), "S11"));
        assertEquals(record.toString(), byUrl.toString());
    }

    @Test
    public void failuresAndUnknownUrlsAnswerErrors() throws Exception {
        String missing = url("missing.bin");
        // A 404 response ends in a fail message on the same callback.
        JSONObject fail = new JSONObject(await(exec("download", missing), "F19"));
        assertEquals("fail", fail.getString("status"));
        assertEquals(missing, fail.getString("url"));
        assertFalse(GizDownload.getInstance().getDownCalls().containsKey(missing));

        // The failed download left no record behind.
        assertEquals("[]", await(exec("getDownloadInfo", null), "S11"));
        // An unknown url gets an empty payload with the failure code, for both lookup and cancel.
        assertEquals("", await(exec("getDownloadInfoByUrl", url("unknown.bin")), "F19"));
        assertEquals("", await(exec("cancelDownload", url("unknown.bin")), "F19"));

        // With the download folder gone the download fails at once and nothing is fetched.
        clearDownloads();
        // The folder was just emptied, so the delete removes it.
        new File(GizDownload.BASE_PATH).delete();
        int fetched = requests.get();
        JSONObject noFolder = new JSONObject(await(exec("download", url("firmware.bin")), "F19"));
        assertEquals("fail", noFolder.getString("status"));
        assertEquals(fetched, requests.get());

        // An action the plugin does not have gets Cordova's invalid-action answer.
        assertEquals("Invalid action", await(exec("upload", null), "F07"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("slow.bin");
        String callbackId = exec("download", url);
        // Waiting for the first progress report makes sure the slow download is running before it
        // is cancelled.
        awaitStatus(callbackId, "S11", "progress");

        // The cancel result arrives on the cancel call's own callback id.
        JSONObject cancel = new JSONObject(await(exec("cancelDownload", url), "S11"));
        assertEquals("cancel", cancel.getString("status"));
        assertEquals(url, cancel.getString("url"));
        assertTrue(cancel.getString("fileURL").endsWith("/slow.bin"));
        assertFalse(GizDownload.getInstance().getDownCalls().containsKey(url));

        File file = new File(GizDownload.BASE_PATH, "slow.bin");
        // Takes two file sizes 300 ms apart; had writing continued, the server would have sent
        // about six more 100-byte chunks in that time.
        Thread.sleep(200);
        long size = file.length();
        Thread.sleep(300);
        assertEquals(size, file.length());
        assertTrue(size < BODY.length);
        assertFalse(GizDownload.getInstance().isDownloadFinish(url));
    }
}
