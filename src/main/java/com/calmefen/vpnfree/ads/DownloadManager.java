package com.calmefen.vpnfree.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Keeps running downloads by id, so that a later screen can take up one that an earlier one started. */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();
    /**
     * A concurrent map, so it can be read and written from any thread.
     */
    private final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the download under a new id, which it gives, and starts it on a thread of its own. */
    public long start(Download download) {
        // Ids start at 1 and never repeat within one process.
        long id = lastId.incrementAndGet();
        downloads.put(id, download);
        new Thread(download).start();
        return id;
    }

    public Download getDownload(Long id) {
        return id == null ? null : downloads.get(id);
    }

    public void awaitCompletion(Long id) {
        Download download = getDownload(id);
        if (download != null) {
            try {
                download.awaitCompletion();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. The caller returns while the download may still be
                // running.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void removeIfComplete(Long id) {
        Download download = getDownload(id);
        // Failed downloads stay in the map, so a later screen can still read their state.
        if (download != null && download.getState() == Download.State.COMPLETE) {
            downloads.remove(id);
        }
    }
}
