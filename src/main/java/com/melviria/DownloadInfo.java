/*
 * Carries one download's source url, the target file and folder as URI strings built by
 * GizDownload, and running byte counts. The download thread updates these counts while observers
 * read them.
 */
package com.melviria;

/**
 * 下载进度
 */
public class DownloadInfo {
    private final String url;
    private final String fileURL;
    private final String fileDirURL;
    /**
     * 文件总大小，未知时为 -1
     */
    private long total;
    /**
     * 已下载大小
     */
    private long progress;

    public DownloadInfo(String url, String fileURL, String fileDirURL) {
        this.url = url;
        this.fileURL = fileURL;
        this.fileDirURL = fileDirURL;
    }

    public String getUrl() {
        return url;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getFileDirURL() {
        return fileDirURL;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    /**
     * This is an absolute count; GizDownload adds each chunk's length to the previous value before
     * setting it.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }
}
