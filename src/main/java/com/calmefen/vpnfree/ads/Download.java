/*
 * Fetches one file over HTTP, trying its URLs in order on whatever thread runs it, and publishes
 * the bytes and the final state under the object's lock. Other threads can block in
 * awaitCompletion or attach a callback, which run then posts to the attaching activity's UI
 * thread. Attaching and finishing are both synchronized, so a callback is either seen by run or
 * refused by attachCallback.
 */
package com.calmefen.vpnfree.ads;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Downloads one file, trying each of its URLs in turn until one answers. */
public class Download implements Runnable {

    public enum State { RUNNING, COMPLETE, PRECALLBACK_ERROR }

    private static final int TIMEOUT_MS = 10000;
    private final List<String> urls;
    private State state = State.RUNNING;
    private byte[] data;
    private DownloadCallback callback;
    private Activity activity;

    public Download(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public void run() {
        byte[] result = null;
        // Stops at the first URL that yields bytes. An empty URL list, or every URL failing,
        // leaves result null and ends in PRECALLBACK_ERROR. An empty body still counts as success.
        for (int i = 0; i < urls.size() && result == null; i++) {
            try {
                result = fetch(urls.get(i));
            } catch (IOException e) {
                Log.w("Download", urls.get(i) + ": " + e);
            }
        }
        DownloadCallback toRun;
        synchronized (this) {
            data = result;
            state = result != null ? State.COMPLETE : State.PRECALLBACK_ERROR;
            toRun = callback;
            // Wakes threads waiting in awaitCompletion. The callback is read inside the lock but
            // run outside it.
            notifyAll();
        }
        if (toRun != null) {
            activity.runOnUiThread(toRun);
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // An HTTP error status makes getInputStream throw, which counts as a failed URL. The
        // timeouts limit connecting and each single read, not the whole transfer.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the callback on the activity's UI thread when the download ends.
     * Gives false, and never runs it, when the download has already ended.
     */
    public synchronized boolean attachCallback(DownloadCallback callback, Activity activity) {
        if (state != State.RUNNING) {
            return false;
        }
        this.callback = callback;
        this.activity = activity;
        return true;
    }

    public synchronized void awaitCompletion() throws InterruptedException {
        while (state == State.RUNNING) {
            wait();
        }
    }

    public synchronized State getState() {
        return state;
    }

    /** The downloaded bytes; null until the download is complete, and after it failed. */
    public synchronized byte[] getData() {
        return data;
    }
}
