/*
 * Holds one saved download record and converts it to and from the JSON objects GizDownload keeps
 * in its record file. fromJson rebuilds a record through the constructor, then overwrites the
 * sizes and both times with the stored values, so a reloaded record keeps its original times
 * rather than the load time. After construction, update is the only method that changes a record,
 * and it stamps updateTime from the current clock.
 */
package com.melviria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地下载记录
 */
public class LocalDownloadBean {
    private String url;
    private String fileName;
    private String fileURL;
    private String fileDirURL;
    private String fileType;
    private long currentSize;
    private long totalSize;
    /**
     * Milliseconds from System.currentTimeMillis, as is updateTime.
     */
    private long creatTime;
    private long updateTime;

    public LocalDownloadBean(String url, String fileName, String fileURL, String fileDirURL, String fileType) {
        this.url = url;
        this.fileName = fileName;
        this.fileURL = fileURL;
        this.fileDirURL = fileDirURL;
        this.fileType = fileType;
        this.creatTime = System.currentTimeMillis();
        this.updateTime = creatTime;
    }

    static LocalDownloadBean fromJson(JSONObject json) throws JSONException {
        // Every key is read with getString or getLong, so a record missing any of the nine keys
        // throws JSONException; GizDownload logs it and reads no further records.
        LocalDownloadBean bean = new LocalDownloadBean(json.getString("url"), json.getString("fileName"),
                json.getString("fileURL"), json.getString("fileDirURL"), json.getString("fileType"));
        bean.currentSize = json.getLong("currentSize");
        bean.totalSize = json.getLong("totalSize");
        bean.creatTime = json.getLong("creatTime");
        bean.updateTime = json.getLong("updateTime");
        return bean;
    }

    /**
     * Writes the same nine keys that fromJson reads, so a saved and reloaded record matches field
     * by field.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("fileName", fileName).put("fileURL", fileURL)
                .put("fileDirURL", fileDirURL).put("fileType", fileType).put("currentSize", currentSize)
                .put("totalSize", totalSize).put("creatTime", creatTime).put("updateTime", updateTime);
    }

    /**
     * 记录本次下载的大小并刷新更新时间
     */
    void update(long currentSize, long totalSize) {
        // Sizes are replaced, not added: GizDownload passes running totals, for example update(0,
        // 1000) at the start and update(1000, 1000) after a full transfer.
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.updateTime = System.currentTimeMillis();
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getFileDirURL() {
        return fileDirURL;
    }

    public String getFileType() {
        return fileType;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
