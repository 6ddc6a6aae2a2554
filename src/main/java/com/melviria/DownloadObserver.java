/*
 * Base callback for GizDownload; onNext stores the info it is given, so subclasses overriding it
 * without calling super keep the value set at download start.
 */
package com.melviria;

/**
 * 下载回调。downloadInfo 在下载开始前即已设置，onError 先于 onNext 到来时也可读取。
 */
public abstract class DownloadObserver {
    protected DownloadInfo downloadInfo;

    public void onNext(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public void onError(Throwable e) {
    }

    public void onComplete() {
    }
}
