package com.calmefen.vpnfree.ads;

/** What runs on the UI thread when its download ends. */
public abstract class DownloadCallback implements Runnable {

    /**
     * The download it belongs to, so that run can read its state and data.
     */
    protected final Download download;

    public DownloadCallback(Download download) {
        this.download = download;
    }
}
