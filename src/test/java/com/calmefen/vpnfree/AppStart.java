/*
 * Runs the whole app once against a local mirror. The mirror's URL must be in the vpnfree.mirrors
 * property before the launch, and the VPN engine must be registered before the launch too. Once
 * AppRun reports the activity's list as pinged, the method prints the server count and the rows,
 * then draws the decor view to a PNG. The NATIVE graphics mode lets the draw call render real
 * pixels rather than a blank bitmap.
 */
package com.calmefen.vpnfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.calmefen.vpnfree.activities.MainActivityNavDrawer;
import com.calmefen.vpnfree.stubs.MirrorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (not part of the test run): runs the launcher on the mirror and VPN engine stand-ins until the list
 * is pinged, prints the rows shown and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        MirrorServer mirror = new MirrorServer(0);
        // The URL comes from the server's bound port, so it follows whatever free port port 0
        // picked.
        System.setProperty("vpnfree.mirrors", mirror.url());
        AppRun.registerVpnEngine();
        MainActivityNavDrawer activity = AppRun.launch().get();
        // Printing and drawing wait until this condition holds, so the rows shown carry ping
        // results rather than an unpinged list.
        AppRun.await(() -> AppRun.pinged(activity));

        System.out.println(AppRun.text(activity.getWindow().getDecorView(), R.id.textNumOfServers));
        AppRun.rows(activity).forEach(System.out::println);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height in full ARGB.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mirror.stop();
    }
}
