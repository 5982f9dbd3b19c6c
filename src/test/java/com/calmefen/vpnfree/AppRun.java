package com.calmefen.vpnfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmefen.vpnfree.activities.MainActivityNavDrawer;
import com.calmefen.vpnfree.activities.SplashScreenActivity;
import com.calmefen.vpnfree.stubs.VpnEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric as a device would: the launcher first, the VPN engine bound on request. */
public class AppRun {

    /** Does the device's part of bindService: every bind gets the VPN engine stand-in's binder. */
    public static void registerVpnEngine() {
        // setupService runs the service's creation, so onBind gives its binder.
        VpnEngineService engine = Robolectric.setupService(VpnEngineService.class);
        // Any bindService call in the app then gets this engine's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(engine, VpnEngineService.class), engine.onBind(null));
    }

    /** Starts the launcher and, once its preload has ended, the screen it opens. */
    public static ActivityController<MainActivityNavDrawer> launch() {
        // The main screen is built from the launcher's own intent, as the device would start it.
        return Robolectric.buildActivity(MainActivityNavDrawer.class, preload()).setup();
    }

    /** Starts the launcher and gives the intent it sends once its preload has ended. */
    public static Intent preload() {
        ShadowActivity splash = shadowOf(Robolectric.setupActivity(SplashScreenActivity.class));
        // The intent is only sent once the preload has ended, successfully or not.
        await(() -> splash.peekNextStartedActivity() != null);
        return splash.getNextStartedActivity();
    }

    /** Runs the main looper until done holds; fails after 30 s. */
    public static void await(BooleanSupplier done) {
        // Downloads run on real threads. The loop idles the main looper so their posted callbacks
        // run, then sleeps briefly before checking again.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the sort items are enabled: the fragment sets it when every server has answered its ping. */
    public static boolean pinged(MainActivityNavDrawer activity) {
        // Reads the menu the shadow keeps, which reflects the last invalidateOptionsMenu.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_sortByPing).isEnabled();
    }

    /** The rows of the server list as the screen shows them: location | region | ping | flag | load or FULL. */
    public static List<String> rows(MainActivityNavDrawer activity) {
        ListView list = activity.findViewById(R.id.listview_servers);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to recycle builds each row fresh, including rows off screen.
            View row = list.getAdapter().getView(i, null, list);
            ProgressBar load = row.findViewById(R.id.progressBar);
            rows.add(text(row, R.id.textLabelLocation) + " | " + text(row, R.id.textServerName) + " | "
                    + text(row, R.id.textViewPing) + " | " + flag(row.findViewById(R.id.left_pic)) + " | "
                    + (load.getVisibility() == View.VISIBLE ? load.getProgress() + "%" : text(row, R.id.textFull)));
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String flag(ImageView image) {
        // Robolectric records which resource a drawable came from; its entry name reads like
        // flag_de.
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
