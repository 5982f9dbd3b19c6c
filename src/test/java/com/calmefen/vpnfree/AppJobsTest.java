/*
 * Drives the whole app under Robolectric against a local MirrorServer and the VPN engine service
 * that AppRun registers. It checks the launcher's preload, the server rows, ping order, search,
 * sorting, rotation, and the connect flow with its failures. Mirrors are chosen through the
 * vpnfree.mirrors system property, which is read on every mirror lookup, so a test can switch
 * mirrors between steps. Dead and hanging mirrors model failed and stalled downloads, and
 * AppRun.await keeps running the main looper while background downloads finish.
 */
package com.calmefen.vpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calmefen.vpnfree.activities.ConnectedActivity;
import com.calmefen.vpnfree.activities.MainActivityNavDrawer;
import com.calmefen.vpnfree.activities.SplashScreenActivity;
import com.calmefen.vpnfree.stubs.MirrorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's jobs, from the launcher on, on the mirror and VPN engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Port 1 on localhost is not expected to accept connections, so every fetch from this base URL
     * fails quickly.
     */
    private static final String DEAD = "http://localhost:1/";
    private MirrorServer mirror;

    @Before
    public void startStandIns() throws IOException {
        // Port 0 lets the system pick a free port. The property is reset before every test because
        // several tests overwrite it.
        mirror = new MirrorServer(0);
        System.setProperty("vpnfree.mirrors", mirror.url());
        AppRun.registerVpnEngine();
    }

    @After
    public void stopMirror() {
        mirror.stop();
    }

    /**
     * Waits until the sort items are enabled, which AppRun.pinged takes to mean every server has a
     * ping result.
     */
    private static MainActivityNavDrawer pinged(MainActivityNavDrawer activity) {
        AppRun.await(() -> AppRun.pinged(activity));
        return activity;
    }

    private static List<String> column(MainActivityNavDrawer activity, int column) {
        List<String> cells = new ArrayList<>();
        for (String row : AppRun.rows(activity)) {
            // AppRun.rows joins cells with " | ", so index 0 is the location and index 2 the ping
            // text.
            cells.add(row.split(" \\| ")[column]);
        }
        return cells;
    }

    private static void assertSortedByPing(MainActivityNavDrawer activity) {
        List<String> pings = column(activity, 2);
        // One of the mirror's six servers times out; ping sort puts negative pings last, so it
        // must be the sixth row.
        assertEquals("timed out", pings.get(5));
        for (int i = 1; i < 5; i++) {
            // The first five rows hold text such as "12 ms", and the number before the space must
            // never drop from one row to the next.
            assertTrue(pings.toString(), Integer.parseInt(pings.get(i - 1).split(" ")[0])
                    <= Integer.parseInt(pings.get(i).split(" ")[0]));
        }
    }

    private static AlertDialog tap(MainActivityNavDrawer activity, String city) {
        ListView list = activity.findViewById(R.id.listview_servers);
        // The position is found by the row's location text, so the tap follows the list's current
        // order.
        int position = column(activity, 0).indexOf(city);
        list.performItemClick(null, position, position);
        // Idling the main looper lets the click's dialog be built and shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestAlert() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void launcherPreloadShowsCountAndRows() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        assertEquals("Servers online: 6", AppRun.text(activity.getWindow().getDecorView(), R.id.textNumOfServers));
        List<String> rows = AppRun.rows(activity);
        assertTrue(rows.toString(), rows.contains("Dallas, United States | Texas | timed out | flag_us | 5%"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("Paris, France \\| Ile-de-France \\| \\d+ ms \\| flag_fr \\| FULL")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("Atlantis, United Nations \\| Open sea \\| \\d+ ms \\| flag_un \\| 30%")));
    }

    @Test
    public void failedPreloadMakesTheFragmentFetchAcrossTheMirrors() {
        // The preload runs against the dead mirror alone and fails. The list is widened only after
        // its intent is taken, so the main screen must fetch the list again itself.
        System.setProperty("vpnfree.mirrors", DEAD);
        Intent main = AppRun.preload();
        // Three dead base URLs and then the MirrorServer: mirror indexes 1 to 4 map one to one, so
        // six rows prove the fourth URL was reached.
        System.setProperty("vpnfree.mirrors", String.join(",", DEAD, DEAD, DEAD, mirror.url()));
        MainActivityNavDrawer activity = pinged(Robolectric.buildActivity(MainActivityNavDrawer.class, main).setup().get());
        assertEquals(6, AppRun.rows(activity).size());
    }

    /** A mirror that takes connections and never answers: a download to it runs until the socket closes. */
    private static ServerSocket holdingMirror() throws IOException {
        // Backlog 4 lets the system accept connections that the test never reads or answers; port
        // 0 picks a free port.
        return new ServerSocket(0, 4, InetAddress.getByName("localhost"));
    }

    @Test
    public void preloadStillRunningIsTakenUpWithoutASecondDownload() throws IOException {
        MainActivityNavDrawer activity;
        // Closing the socket at the end of this block makes the hanging fetch fail, and the
        // download moves on to the MirrorServer.
        try (ServerSocket hold = holdingMirror()) {
            // The preload's first URL hangs on the holding socket, so the main screen is built
            // while that download is still running.
            System.setProperty("vpnfree.mirrors", "http://localhost:" + hold.getLocalPort() + "/," + mirror.url());
            Robolectric.setupActivity(SplashScreenActivity.class);
            activity = Robolectric.buildActivity(MainActivityNavDrawer.class).setup().get();
        }
        // No shown dialog is taken as the sign that the screen waited on the preload instead of
        // starting a download of its own.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(6, AppRun.rows(pinged(activity)).size());
    }

    @Test
    public void noListAtAllEndsInToastAndFinish() {
        System.setProperty("vpnfree.mirrors", DEAD);
        MainActivityNavDrawer activity = AppRun.launch().get();
        // The preload and the screen's own fetch both fail, so the activity must finish itself
        // after an error toast.
        AppRun.await(activity::isFinishing);
        assertEquals(string(R.string.error_downloading_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingShowsTimesSortsAndEnablesSearch() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        assertSortedByPing(activity);
        EditText search = activity.findViewById(R.id.editSearchServers);
        assertTrue(search.isEnabled());
        assertEquals(string(R.string.searchHint), search.getHint().toString());
    }

    @Test
    public void searchFiltersByLocationText() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        ((EditText) activity.findViewById(R.id.editSearchServers)).setText("germany");
        // The filter may take effect only after a looper pass, so the test waits for the count.
        // The lowercase query matching both German rows shows that search ignores case.
        AppRun.await(() -> AppRun.rows(activity).size() == 2);
        assertTrue(column(activity, 0).containsAll(Arrays.asList("Berlin, Germany", "Frankfurt, Germany")));
    }

    @Test
    public void sortMenuSortsFlatAndGroupsByCountry() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        shadowOf(activity).clickMenuItem(R.id.action_sortByLocation);
        // Location sort orders by city first, so Atlantis comes before Berlin.
        assertEquals(Arrays.asList("Atlantis, United Nations", "Berlin, Germany", "Dallas, United States",
                "Frankfurt, Germany", "New York, United States", "Paris, France"), column(activity, 0));

        shadowOf(activity).clickMenuItem(R.id.action_sortByCountry);
        ExpandableListView grouped = activity.findViewById(R.id.expandable_listview_servers);
        assertEquals(View.VISIBLE, grouped.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listview_servers).getVisibility());
        ExpandableListAdapter adapter = grouped.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View header = adapter.getGroupView(i, false, null, grouped);
            groups.add(AppRun.text(header, R.id.textLabelCountry) + " " + AppRun.flag(header.findViewById(R.id.left_pic))
                    + " " + adapter.getChildrenCount(i));
        }
        // Groups follow the lowercase country codes de, fr, un, us, not the country names, which
        // is why France comes after Germany.
        assertEquals(Arrays.asList("Germany flag_de 2", "France flag_fr 1", "United Nations flag_un 1",
                "United States flag_us 2"), groups);
        // Inside a group, a child row shows the city alone: Berlin, not Berlin, Germany.
        assertEquals("Berlin", AppRun.text(adapter.getChildView(0, 0, false, null, grouped), R.id.textLabelLocation));

        shadowOf(activity).clickMenuItem(R.id.action_sortByPing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listview_servers).getVisibility());
        assertSortedByPing(activity);
    }

    @Test
    public void rotationReweightsTheListsInPlace() {
        ActivityController<MainActivityNavDrawer> controller = AppRun.launch();
        MainActivityNavDrawer activity = pinged(controller.get());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance after the change means the activity was not recreated, and both lists
        // still get weight 5 in landscape.
        assertSame(activity, controller.get());
        for (int id : new int[] {R.id.listview_servers, R.id.expandable_listview_servers}) {
            assertEquals(5f, ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight, 0f);
        }
    }

    @Test
    public void confirmedTapConnectsAndOpensConnectedScreen() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        AlertDialog dialog = tap(activity, "Berlin, Germany");
        assertEquals(string(R.string.are_you_sure_to_connect) + " Berlin, Germany - Berlin?", shadowOf(dialog).getMessage());
        confirm(dialog);
        // Connecting does not finish within the click, so the test keeps running the looper until
        // an activity has been started.
        AppRun.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent connected = shadowOf(activity).getNextStartedActivity();
        assertEquals("flag_big_de", connected.getStringExtra("flag"));
        // The main screen finishes itself once the connected screen starts, and that screen turns
        // the flag extra into its big flag image.
        assertTrue(activity.isFinishing());
        ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, connected).setup().get();
        assertEquals("flag_big_de", AppRun.flag(screen.findViewById(R.id.imageFlag)));
    }

    @Test
    public void fullServerOnlyShowsMaxCapacity() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        AlertDialog dialog = tap(activity, "Paris, France");
        assertEquals(string(R.string.max_capacity_msg), shadowOf(dialog).getMessage());
        // A full server's dialog shows only the message; its positive button is hidden, so nothing
        // can be confirmed.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void noProfileGivesErrorGettingConfig() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        // Switching to a dead mirror after the list has loaded makes only the later profile
        // download fail.
        System.setProperty("vpnfree.mirrors", DEAD);
        confirm(tap(activity, "Berlin, Germany"));
        AppRun.await(() -> latestAlert().equals(string(R.string.error_getting_config)));
    }

    @Test
    public void leavingWhileTheProfileDownloadsIsNoCrash() throws IOException {
        ActivityController<MainActivityNavDrawer> controller = AppRun.launch();
        MainActivityNavDrawer activity = pinged(controller.get());
        try (ServerSocket hold = holdingMirror()) {
            // The profile download hangs on the holding socket and falls back to a dead mirror
            // once the socket closes, so it fails after the activity has been destroyed.
            System.setProperty("vpnfree.mirrors", "http://localhost:" + hold.getLocalPort() + "/," + DEAD);
            confirm(tap(activity, "Berlin, Germany"));
            controller.pause().stop().destroy();
        }
        long end = System.currentTimeMillis() + 2000;
        // Runs the main looper for two more seconds, so any callback the failing download posts
        // runs against the destroyed activity; the test passes if nothing throws.
        AppRun.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void noConnectionWithin40sDisconnectsAndTimesOut() {
        MainActivityNavDrawer activity = pinged(AppRun.launch().get());
        confirm(tap(activity, "Dallas, United States"));
        AppRun.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof ProgressDialog && string(R.string.connecting).equals(shadowOf((AlertDialog) latest).getMessage());
        });
        // idleFor moves the looper's clock on by 40 seconds, so the screen's delayed timeout fires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(string(R.string.connection_timed_out), latestAlert());
        // The timeout must leave no started activity behind.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }
}
