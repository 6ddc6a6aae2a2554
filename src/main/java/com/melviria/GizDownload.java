/*
 * Downloads files over HTTP on a thread pool and keeps a JSON record of each download's sizes.
 * download names the target file after the url's last path segment, fills the observer's
 * DownloadInfo, registers a DownCall under the url and runs it. The call streams the body to disk,
 * reports each chunk to the observer, and saves a LocalDownloadBean before and after the transfer.
 * cancel and isDownloadFinish use the same url key, and every read or rewrite of the record file
 * holds the instance lock.
 */
package com.melviria;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件下载：文件存放在 BASE_PATH 下，以 url 的最后一段命名；下载记录保存在同一目录的 .downloads.json 中。
 */
public class GizDownload {
    private static final String TAG = "GizDownload";
    /**
     * 下载目录
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GizDownload/";
    /**
     * 下载记录
     */
    private static final String RECORD_FILE = ".downloads.json";

    private static GizDownload instance;

    /**
     * 正在进行的下载，按 url
     */
    private final Map<String, DownCall> downCalls = new ConcurrentHashMap<>();
    /**
     * A cached pool starts a thread whenever none is idle, so concurrent downloads do not queue
     * behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private GizDownload() {
        // Creates the download folder when the singleton is first built; a folder that already
        // exists is left as it is.
        new File(BASE_PATH).mkdirs();
    }

    public static synchronized GizDownload getInstance() {
        if (instance == null) {
            instance = new GizDownload();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy; entries disappear when a call finishes or is cancelled.
     */
    public Map<String, DownCall> getDownCalls() {
        return downCalls;
    }

    public void download(String url, DownloadObserver observer) {
        String fileName = Uri.parse(url).getLastPathSegment();
        File file = new File(BASE_PATH, fileName == null ? "download" : fileName);
        // downloadInfo must be set before the DownCall is built, because its constructor copies
        // it, and an early onError can then read it.
        observer.downloadInfo = new DownloadInfo(url, Uri.fromFile(file).toString(),
                Uri.fromFile(file.getParentFile()).toString());
        DownCall call = new DownCall(file, observer);
        // A second download of the same url replaces this entry; the older call keeps running, but
        // its final remove(url, this) leaves the newer entry in place.
        downCalls.put(url, call);
        executor.execute(call);
    }

    public void cancel(String url) {
        // Removing the entry first means isDownloadFinish stops treating the url as active at
        // once, even before the thread notices the flag.
        DownCall call = downCalls.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * 有记录、未在下载、已收到全部字节且文件仍在
     */
    public boolean isDownloadFinish(String url) {
        LocalDownloadBean bean = getLocalDownloadByUrl(url);
        // Example: a record with total 1000 and current 1000 whose file exists counts as finished.
        // A record left at total -1 by a cancelled download of unknown length never counts, and
        // neither does one with total 0.
        return bean != null && !downCalls.containsKey(url) && bean.getTotalSize() > 0
                && bean.getCurrentSize() == bean.getTotalSize() && new File(BASE_PATH, bean.getFileName()).exists();
    }

    public LocalDownloadBean getLocalDownloadByUrl(String url) {
        // Reads the whole record file on each lookup and returns the first record whose url is
        // equal.
        for (LocalDownloadBean bean : getLocalDownloadBean()) {
            if (bean.getUrl().equals(url)) {
                return bean;
            }
        }
        return null;
    }

    public synchronized List<LocalDownloadBean> getLocalDownloadBean() {
        List<LocalDownloadBean> beans = new ArrayList<>();
        File records = new File(BASE_PATH, RECORD_FILE);
        if (records.exists()) {
            try {
                // A missing file gives an empty list; a read or parse error is logged, and the
                // records parsed before it are still returned.
                JSONArray array = new JSONArray(new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    beans.add(LocalDownloadBean.fromJson(array.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "read records failed", e);
            }
        }
        return beans;
    }

    private synchronized void save(LocalDownloadBean bean) {
        JSONArray array = new JSONArray();
        try {
            // Rewrites the whole file, keeping every other url's record and appending this one
            // last, which replaces any earlier record for the same url. The nested read takes the
            // same reentrant lock, so it does not block.
            for (LocalDownloadBean old : getLocalDownloadBean()) {
                if (!old.getUrl().equals(bean.getUrl())) {
                    array.put(old.toJson());
                }
            }
            array.put(bean.toJson());
            Files.write(new File(BASE_PATH, RECORD_FILE).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A write or JSON failure is only logged; the download itself carries on.
            Log.e(TAG, "save record failed", e);
        }
    }

    /**
     * 一次下载：取消后不再回调。
     */
    public class DownCall implements Runnable {
        private final File file;
        private final DownloadObserver observer;
        private final DownloadInfo info;
        /**
         * Written by cancel on the caller's thread and read by the download loop; volatile makes
         * the change visible to the loop.
         */
        private volatile boolean canceled;

        DownCall(File file, DownloadObserver observer) {
            this.file = file;
            this.observer = observer;
            this.info = observer.downloadInfo;
        }

        @Override
        public void run() {
            String url = info.getUrl();
            LocalDownloadBean bean = null;
            IOException error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request; any status other than 200, such as 206 or
                // 404, becomes an IOException and reaches onError.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + url);
                }
                // The content length is -1 when the server sends none; on success it is replaced
                // further down by the byte count.
                info.setTotal(connection.getContentLengthLong());
                // An existing record for the url is reused, so its creation time survives.
                // Otherwise a new one is made with the file's extension as its type: app.bin gives
                // bin, and a name without a dot gives an empty type.
                bean = getLocalDownloadByUrl(url);
                if (bean == null) {
                    String name = file.getName();
                    bean = new LocalDownloadBean(url, name, info.getFileURL(), info.getFileDirURL(),
                            name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                }
                // The record is saved with zero progress before any bytes arrive, so it exists
                // even if the transfer then fails.
                bean.update(0, info.getTotal());
                save(bean);
                // FileOutputStream truncates the file, so each run writes it from byte 0, matching
                // progress, which starts at 0 in the fresh DownloadInfo.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked before each read, so a cancel takes effect after the
                    // current chunk of at most 8192 bytes; onNext runs on the download thread once
                    // per chunk.
                    while (!canceled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        info.setProgress(info.getProgress() + n);
                        observer.onNext(info);
                    }
                }
                // With an unknown length, a completed transfer takes its byte count as the total
                // (5000 bytes read gives total 5000), so isDownloadFinish can later see them as
                // equal.
                if (!canceled && info.getTotal() < 0) {
                    info.setTotal(info.getProgress());
                }
            } catch (IOException e) {
                error = e;
            }
            // 成功、失败或取消都记下已下载的大小
            if (bean != null) {
                // If the failure came before the first save, bean is still null and nothing is
                // recorded.
                bean.update(info.getProgress(), info.getTotal());
                save(bean);
            }
            // The two-argument remove leaves a newer call for the same url registered.
            downCalls.remove(url, this);
            // A cancelled call reports nothing, not even onComplete, even if the final read had
            // already reached the end of the stream.
            if (canceled) {
                return;
            }
            if (error == null) {
                observer.onComplete();
            } else {
                observer.onError(error);
            }
        }

        /**
         * 只设标记：下载线程读完当前一段即停，自己关闭输入流；在此断开连接会等到其余数据传完。
         */
        void cancel() {
            canceled = true;
        }
    }
}
