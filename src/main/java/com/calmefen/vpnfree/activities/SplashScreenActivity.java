/*
 * Starts the server-list download over four mirror URLs on its own thread, then opens the main
 * screen and closes itself once that download ends. The id that DownloadManager hands back is kept
 * in a static field. A later screen can use it to take up the same download.
 */
package com.calmefen.vpnfree.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.calmefen.vpnfree.ads.Download;
import com.calmefen.vpnfree.ads.DownloadCallback;
import com.calmefen.vpnfree.ads.DownloadManager;
import com.calmefen.vpnfree.ads.StringCipher;

import java.util.ArrayList;
import java.util.List;

/** The launcher: preloads the server list, then opens the main screen. */
public class SplashScreenActivity extends Activity {

    private static Long preloadId;

    /** The id, in DownloadManager, of the last preload of the server list; null before the first. */
    public static Long getPreloadId() {
        return preloadId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        List<String> urls = new ArrayList<>();
        // Mirror indexes 1 to 4 wrap around the configured list, so a single mirror gives four
        // copies of one URL.
        for (int i = 1; i <= 4; i++) {
            urls.add(StringCipher.getMirrorUrl(i) + StringCipher.decrypt("MaILn5pUcE1mQm/6cZI5Ls7IkZ/JZHVhbBvAeK3Y8Xo="));
        }
        Download download = new Download(urls);
        // Attached before the download starts, while its state is still RUNNING, so it cannot be
        // refused. It opens the main screen whether the download succeeded or failed.
        download.attachCallback(new DownloadCallback(download) {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreenActivity.this, MainActivityNavDrawer.class));
                finish();
            }
        }, this);
        preloadId = DownloadManager.getInstance().start(download);
    }
}
