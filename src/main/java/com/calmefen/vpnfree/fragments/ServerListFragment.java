/*
 * Shows the VPN server list, lets the user pick a server, and starts the connection through a
 * bound OpenVPN API service. The list comes either from a download begun on the splash screen or
 * from a fresh download given four mirror URLs; the bytes are XTEA-decrypted and parsed from JSON
 * into Server objects in hostList, which are then copied into filteredHosts, the list both
 * adapters display. Each server is pinged on a five-thread pool, and the results return through
 * pingHandler, which re-sorts the list and re-enables search and sorting once every server has
 * answered. After the user confirms a server, connectSelected loads its profile from assets or
 * downloads it, then decrypts and patches it and passes it to startVPN. Status updates return
 * through statusCallback to uiHandler, and a 40 second timeout task covers a connection that never
 * reports success.
 */
package com.calmefen.vpnfree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.calmefen.vpnfree.R;
import com.calmefen.vpnfree.ads.Callback;
import com.calmefen.vpnfree.ads.CountryCodes;
import com.calmefen.vpnfree.ads.Download;
import com.calmefen.vpnfree.ads.DownloadCallback;
import com.calmefen.vpnfree.ads.DownloadManager;
import com.calmefen.vpnfree.ads.Location;
import com.calmefen.vpnfree.ads.Md5;
import com.calmefen.vpnfree.ads.PingClient;
import com.calmefen.vpnfree.ads.Server;
import com.calmefen.vpnfree.ads.ServerGroup;
import com.calmefen.vpnfree.ads.ServerSort;
import com.calmefen.vpnfree.ads.StringCipher;
import com.calmefen.vpnfree.ads.Xtea;
import com.calmefen.vpnfree.activities.ConnectedActivity;
import com.calmefen.vpnfree.activities.MainActivityNavDrawer;
import com.calmefen.vpnfree.activities.SplashScreenActivity;
import com.calmefen.vpnfree.api.IOpenVPNAPIService;
import com.calmefen.vpnfree.api.IOpenVPNStatusCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that uiHandler and timeoutHandler, both created in onStart with
 * this as callback, deliver their messages to handleMessage on the main thread.
 */
public class ServerListFragment extends Fragment implements Handler.Callback, View.OnClickListener {

    /**
     * A position in filteredHosts, not hostList. Both the flat list and the grouped list (through
     * flattenPosition) set it before the confirmation dialog, and connectSelected reads it back.
     */
    public int selectedIndex;
    /**
     * Base64 XTEA key used by decryptPayload for the server-list payload.
     */
    private final String configDecryptKey = "CRbIV2yYW3mCoDZ8Nhk+bg==";
    /**
     * Base64 XTEA key used by decryptPayload for each per-server profile.
     */
    private final String profileDecryptKey = "vdQ5p4AKUFd0a89DHcyfcQ==";
    /**
     * Stays null until onServiceConnected runs, and is reset to null in onServiceDisconnected;
     * startVpnWithConfig treats a null service through its NullPointerException branch.
     */
    protected IOpenVPNAPIService vpnService = null;
    /**
     * Set from the JSON array length before the entries are parsed, so it is shown in the header
     * even though a later parse error discards the whole list.
     */
    private int serverCount = 0;
    private ListView serverListView;
    private ExpandableListView expandableListView;
    private TextWatcher searchWatcher;
    private ProgressDialog loadingDialog;
    private ProgressDialog connectingDialog;
    /**
     * The full parsed list in JSON order. Ping workers and updatePing address servers by their
     * position here, and the search filter always starts from this list.
     */
    private ArrayList<Server> hostList;
    /**
     * Both adapters read this list, and ServerListAdapter was built on it, so sorting and
     * filtering rearrange its contents in place rather than replacing it.
     */
    private ArrayList<Server> filteredHosts;
    private EditText searchField;
    private ServerListAdapter adapter;
    private GroupedServerAdapter groupedAdapter;
    private Server currentHost = null;
    /**
     * Counts every ping result, failed ones included, so that search and sorting are re-enabled
     * even if some hosts never answer.
     */
    private int pingResponseCount = 0;
    private Handler uiHandler;
    /**
     * Called by the service on a binder thread. It joins state and message with "|" and sends the
     * result as what 0 to uiHandler, so handleMessage sees, for example, "CONNECTED|SUCCESS" on
     * the main thread.
     */
    private IOpenVPNStatusCallback statusCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            Message.obtain(uiHandler, 0, state + "|" + message).sendToTarget();
        }
    };
    private boolean adLoaded;
    private int viewCreated;
    private Handler timeoutHandler;
    private ExecutorService pingExecutor;
    // Receives ping results posted by the PingThread workers
    private Handler pingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // pingtime is -1 when the ping threw in PingThread, which updatePing stores just like
            // a pending value.
            Integer pingTime = msg.getData().getInt("pingtime");
            int index = msg.getData().getInt("index");
            updatePing(index, pingTime);
            pingResponseCount++;
            // With 12 servers, the 12th message of any outcome unlocks the sort menu and the
            // search field.
            if (pingResponseCount == hostList.size()) {
                MainActivityNavDrawer actv = (MainActivityNavDrawer) getActivity();
                // Skips the UI change when the fragment is detached, since there is no activity
                // menu to update.
                if (actv != null) {
                    actv.setMenuState(MainActivityNavDrawer.MenuState.SORTING_ENABLED);
                    searchField.setEnabled(true);
                    searchField.setHint(R.string.searchHint);
                }
            }
            return true;
        }
    });
    private String profileName = null;
    /**
     * The binding is made in onStart; on connect, prepare returns an Intent only when the user
     * must still grant VPN permission.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // Request permission to use the API
                Intent i = vpnService.prepare(getActivity().getPackageName());
                if (i != null) {
                    // Request code 7 brings the user's answer back to onActivityResult, which
                    // registers statusCallback on RESULT_OK.
                    startActivityForResult(i, 7);
                } else {
                    // Permission is already granted, so the result path is taken directly to
                    // register the status callback.
                    onActivityResult(7, Activity.RESULT_OK, null);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A later connection attempt then hits the NullPointerException branch in
            // startVpnWithConfig, which cancels the timeout and shows the timed-out dialog at
            // once.
            vpnService = null;
        }

    };
    /**
     * Shared by the flat list and the grouped list; the grouped list passes a flattened index, so
     * position always indexes filteredHosts.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            selectedIndex = position;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Rounded worst load of 90 or more counts as full: 89.5 rounds to 90, so that server
            // only gets the capacity message and no Yes button.
            if (Math.round(filteredHosts.get(position).getWorstLoad()) >= 90) {
                builder.setMessage(R.string.max_capacity_msg);
            } else {
                builder.setMessage(getString(R.string.are_you_sure_to_connect) + " " + filteredHosts.get(position).getLocation() + " - " + filteredHosts.get(position).getLocation().getRegion() + "?")
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            // Hands control to the host activity, which must implement Callback or
                            // the cast throws ClassCastException.
                            public void onClick(DialogInterface dialog, int id) {
                                ((Callback) getActivity()).onFinished();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
            }
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    /**
     * Records which of the two list views is visible, so that switchListView can ignore a request
     * for the view already shown.
     */
    private Class listType = ListView.class;

    /**
     * shutdownNow interrupts running ping tasks and drops queued ones; results already posted
     * still reach pingHandler unless onDestroy clears its queue.
     */
    public void stopPinging() {
        if (pingExecutor != null) {
            pingExecutor.shutdownNow();
        }
    }

    /**
     * Builds four candidate URLs, one from each mirror index 1 to 4, all with the same decrypted
     * path, and hands all of them to one Download run on a new thread.
     */
    private void fetchServerList(final View view) {
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            urls.add(StringCipher.getMirrorUrl(i) + StringCipher.decrypt("MaILn5pUcE1mQm/6cZI5Ls7IkZ/JZHVhbBvAeK3Y8Xo="));
        }

        String message = getString(R.string.getting);
        // Not cancelable; onServersLoaded dismisses it whether or not parsing succeeded.
        loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), message, true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        Download download = new Download(urls);

        class ServerListCallback extends DownloadCallback{
            public ServerListCallback(Download download) {
                super(download);
            }

            @Override
            public void run() {
                // The download can finish after the fragment is detached; without this check
                // parseServerList would call getActivity on a null activity.
                if(getActivity() != null)
                    parseServerList(download.getData(), view);
            }
        }
        download.attachCallback(new ServerListCallback(download), getActivity());
        Thread retrieve = new Thread(download);
        retrieve.start();
    }

    /**
     * The whole list is all-or-nothing: any exception, including a JSON parse of the empty string
     * decryptPayload returns on failure, sets servers to null, and onServersLoaded then finishes
     * the activity.
     */
    private void parseServerList(byte[] data, View rootView) {
        ArrayList<Server> servers = new ArrayList<Server>();

        try {
            JSONObject json;
            String unscrambled = decryptPayload(configDecryptKey, data);

            json = new JSONObject(unscrambled);
            JSONArray hosts = json.getJSONArray("hosts");
            serverCount = hosts.length();

            for (int i = 0; i < hosts.length(); i++) {
                JSONObject host = hosts.getJSONObject(i);
                JSONObject loc = host.getJSONObject("location");
                String countryCode = loc.getString("countrycode");
                // Unknown codes become "un", so flag lookup and country grouping still get a
                // usable key.
                if (!CountryCodes.getInstance().isCountryCode(countryCode))
                    countryCode = "un";

                Location location = new Location(countryCode, loc.getString("city"));
                // The JSON keys map across fields: "extrainfo" is stored as the region and
                // "region" as the hostname.
                location.setRegion(loc.getString("extrainfo"));
                location.setHostname(loc.getString("region"));

                String hostname = host.getString("hostname");
                double cpuUsage = host.getDouble("cpu_usage");
                double upPerc = host.getDouble("tx%");
                double downPerc = host.getDouble("rx%");
                Server server = new Server(hostname, location, cpuUsage, upPerc, downPerc);
                servers.add(server);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            servers = null;
        } catch (Exception e) {
            e.printStackTrace();
            servers = null;
        }

        hostList = servers;

        onServersLoaded(rootView);
    }

    /**
     * Decrypts the caller's array in place and trims zero bytes before building a String with the
     * platform charset. Because the input is overwritten, the same buffer must not be decrypted
     * twice. Null input or any failure returns "", which callers treat as a failed payload.
     */
    private String decryptPayload(String key, byte[] data) {
        try {
            if (data == null){
                return "";
            }
            Xtea xtea = new Xtea();
            xtea.setKey(Base64.decodeBase64(key));
            xtea.decryptBlocks(data, 0, data.length);
            byte[] trim = xtea.trimZeros(data);
            return new String(trim);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are both printed and sent to crash reporting, then control falls through to
            // the empty result.
            FirebaseCrash.report(e);
        }
        return "";
    }

    /**
     * Sizes the buffer from available() and fills it with one read. It returns null on
     * IOException, which decryptPayload turns into "".
     */
    private byte[] readAsset(String filename) {
        try {
            InputStream is = getActivity().getAssets().open(filename);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Landscape gets weight 5 and portrait 3.5, and one params object is given to both lists. Both
     * views are assigned in setupServerViews, so this expects the server list to have loaded
     * already.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Float weight;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            weight = 5F;
        else
            weight = 3.5F;

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        serverListView.setLayoutParams(param);
        expandableListView.setLayoutParams(param);
    }

    /**
     * Prefers the download begun on the splash screen. If a callback can be attached, that
     * callback parses the result later, or starts a fresh fetch when the download ended in
     * PRECALLBACK_ERROR. If attaching fails, the download is awaited on this thread and parsed at
     * once if it reached COMPLETE. With no preload, or a preload that did not complete, a fresh
     * fetch runs.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        boolean complete = false;
        View rootView = inflater.inflate(R.layout.fragment_main_relative, container, false);

        Long dId = SplashScreenActivity.getPreloadId();

        Download download = DownloadManager.getInstance().getDownload(dId);
        if(download != null){
            class ViewCallback extends DownloadCallback{

                ViewCallback(Download download) {
                    super(download);
                }

                @Override
                public void run() {
                    // The deferred callback may run after detachment; it then does nothing.
                    if(getActivity() == null)
                        return;
                    if(download.getState() == Download.State.PRECALLBACK_ERROR){
                        fetchServerList(rootView);
                    } else {
                        parseServerList(download.getData(), rootView);
                    }
                }
            }
            if(!download.attachCallback(new ViewCallback(download), getActivity())) {
                // Blocks the calling thread until the preload download finishes.
                DownloadManager.getInstance().awaitCompletion(dId);
                if (download.getState() == Download.State.COMPLETE) {
                    parseServerList(download.getData(), rootView);
                    complete = true;
                }
            } else {
                complete = true;
            }
            // Drops the finished preload from the manager so it is not reused on a later view
            // creation.
            DownloadManager.getInstance().removeIfComplete(dId);
        }
        viewCreated = 1;
        if(!complete)
            fetchServerList(rootView);
        return rootView;
    }

    /**
     * A null list means download or parse failure, and an empty list means no hosts; each shows
     * its own toast and finishes the activity. Any exception while building the views shows a
     * toast and ends the process with System.exit(-1).
     */
    private void onServersLoaded(final View rootView) {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }
        try {
            if (hostList == null) {
                Toast.makeText(getActivity(), R.string.error_downloading_list, Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else if (hostList.isEmpty()) {
                Toast.makeText(getActivity(), R.string.server_list_empty, Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else {
                setupServerViews(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            Toast.makeText(getActivity(), "Error downloading server list! If the problem persists let us know!", Toast.LENGTH_LONG).show();
            System.exit(-1);
        }

    }

    /**
     * Order matters. filteredHosts must be filled before either adapter is built, because the
     * GroupedServerAdapter constructor groups it at once. setGroupAdapter links the two adapters
     * so that every sort or notify on the flat adapter also rebuilds the groups.
     */
    private void setupServerViews(View rootView) {
        TextView numOfServers = rootView.findViewById(R.id.textNumOfServers);
        numOfServers.setText(getString(R.string.servers_online_label) + serverCount);
        filteredHosts = new ArrayList<>();
        filteredHosts.addAll(hostList);

        serverListView = rootView.findViewById(R.id.listview_servers);
        serverListView.setOnItemClickListener(itemClickListener);
        expandableListView = rootView.findViewById(R.id.expandable_listview_servers);

        adapter = new ServerListAdapter(getActivity(), R.layout.custom_spinner, filteredHosts);
        groupedAdapter = new GroupedServerAdapter(adapter);
        adapter.setGroupAdapter(groupedAdapter);
        expandableListView.setAdapter(groupedAdapter);
        expandableListView.setOnChildClickListener(groupedAdapter.getChildClickListener());
        serverListView.setAdapter(adapter);

        searchField = rootView.findViewById(R.id.editSearchServers);
        searchWatcher = new SearchWatcher();
        searchField.addTextChangedListener(searchWatcher);

        // Reset before pinging so that the completion check in pingHandler compares against this
        // run's results only.
        pingResponseCount = 0;

        ((MainActivityNavDrawer) getActivity()).setMenuState(MainActivityNavDrawer.MenuState.SORTING_DISABLED);
        searchField.setHint(R.string.pinging_servers);
        // Search and the sort menu stay locked until every server has returned a ping result.
        searchField.setEnabled(false);
        startPinging();
    }

    private void startPinging() {
        // At most five pings run at once; each PingThread is used only as a Runnable, so its run
        // executes on a pool thread.
        pingExecutor = Executors.newFixedThreadPool(5);
        for (int idx = 0; idx < hostList.size(); idx++) {
            pingExecutor.execute(new PingThread(idx));
        }
    }

    /**
     * Connects to the server at selectedIndex in filteredHosts, which is the row the user last
     * confirmed.
     */
    public void connectSelected() {
        beginConnect(selectedIndex);
    }

    private void beginConnect(int position) {
        String title = getString(R.string.getting_server_data);
        String msg = getString(R.string.getting_server_data);
        // This "getting server data" dialog is dismissed in startVpnWithConfig once the profile
        // bytes arrive or fail.
        connectingDialog = ProgressDialog.show(getActivity(), title, msg, true);
        connectingDialog.setCancelable(false);

        fetchServerConfig(filteredHosts.get(position));
    }

    /**
     * The profile file is named by the MD5 of the server name. It is read from the asset root when
     * bundled there, and otherwise downloaded from the four mirrors with that name appended.
     * currentHost is set first so that handleMessage knows which country to report when the
     * connection succeeds.
     */
    private void fetchServerConfig(Server server) {
        currentHost = server;
        String filename = Md5.md5(currentHost.getName());

        boolean found = false;
        try {
            found = Arrays.asList(getActivity().getAssets().list("")).contains(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (found) {
            startVpnWithConfig(readAsset(filename));
        } else {
            List<String> urls = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                urls.add(StringCipher.getMirrorUrl(i) + StringCipher.decrypt("C5xKvc4nSIgn4MyJcmP+7xC2f0wfgJCf") + filename);
            }
            Download download = new Download(urls);
            class ConfigCallback extends DownloadCallback {
                public ConfigCallback(Download download) {
                    super(download);
                }

                @Override
                public void run() {
                    // Skips starting the VPN when the download finishes after the fragment is
                    // detached.
                    if(getActivity() != null)
                        startVpnWithConfig(download.getData());
                }
            }
            download.attachCallback(new ConfigCallback(download), getActivity());
            Thread downloadThread = new Thread(download);
            downloadThread.start();
        }
    }

    /**
     * An empty decrypt result, which also covers a null download or a missing asset, shows an
     * error with only an OK button. Otherwise the profile is patched, a connecting dialog is
     * shown, and a 40000 ms (40 s) timeout is scheduled before startVPN. A RemoteException leaves
     * that timeout pending, so the timed-out dialog appears later.
     */
    private void startVpnWithConfig(byte[] data) {
        String config = null;
        try {
            config = decryptPayload(profileDecryptKey, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (connectingDialog != null) {
            try {
                connectingDialog.dismiss();
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }
        if (config == null || config.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.error_getting_config)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            try {
                config = injectCacheFilePath(config);

                String title = getString(R.string.connecting);
                String message = getString(R.string.connecting);
                connectingDialog = ProgressDialog.show(getActivity(), title, message, true);
                connectingDialog.setCancelable(false);
                // handleMessage finishes the activity on success, and onDestroy then removes this
                // pending timeout.
                timeoutHandler.postDelayed(new ConnectTimeoutTask(), 40000);
                vpnService.startVPN(config);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            } catch (NullPointerException e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
                // vpnService was null, so the scheduled timeout is cancelled and its task runs at
                // once to dismiss the dialog and report the failure.
                timeoutHandler.removeCallbacksAndMessages(null);
                new ConnectTimeoutTask().run();
            }
        }
    }

    /**
     * Copies an asset, named by the MD5 of a fixed string, into cacheDir/activity.json after
     * deleting any old copy. It then decrypts a marker REF and appends a fixed argument string and
     * that file's path to the first REF line. If the copy throws, the path is inserted anyway; if
     * REF is absent, the config is returned unchanged.
     */
    private String injectCacheFilePath(String config) {
        try {
            File activityFile = new File(getActivity().getCacheDir() + "/" + "activity.json");
            activityFile.delete();

            InputStream is = getActivity().getAssets().open(Md5.md5("AnalyticsTracking"));
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            FileOutputStream fos = new FileOutputStream(activityFile);
            fos.write(buffer);
            fos.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        Xtea xtea = new Xtea();
        String key = "YobXNvsvQ/aT7KTx7v6GWw==";
        xtea.setKey(Base64.decodeBase64(key));
        byte[] raw = Base64.decodeBase64("cQ5VL4FtXamcACRJwMastA==");
        xtea.decryptBlocks(raw, 0, raw.length);
        raw = xtea.trimZeros(raw);
        String REF = new String(raw);
        String line;
        // Detects the line-ending style: in a CRLF profile REF is followed by "\r", so REF+"\n" is
        // not found and "\r\n" is chosen, which keeps the replacement aligned with the real line
        // break.
        if (config.contains(REF + "\n"))
            line = "\n";
        else
            line = "\r\n";


        config = config.replace(REF + line, REF + " njQGbx5Hpn4|k43gemkJ3Yg7EQsEoa1Tow==|" + getActivity().getCacheDir() + "/" + "activity.json" + line);
        return config;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both handlers are created before binding, so statusCallback always has a uiHandler to
        // post to once the service is connected.
        uiHandler = new Handler(this);
        timeoutHandler = new Handler(this);
        bindVpnService();

    }

    /**
     * Uses an explicit intent whose action is the interface name and whose package is the app's
     * own; BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void bindVpnService() {
        Intent intent = new Intent(IOpenVPNAPIService.class.getName());
        intent.setPackage("com.calmefen.vpnfree");
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindVpnService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Paired with bindVpnService in onStart, so each start and stop cycle binds once and unbinds
     * once.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindVpnService();
    }

    /**
     * Stops the ping pool and drops any pending timeout and ping messages, so none of them runs
     * against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPinging();
        timeoutHandler.removeCallbacksAndMessages(null);
        pingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        // No view id is handled; every click falls through to default.
        switch (v.getId()) {
            default:
                break;

        }
    }

    /**
     * A result other than RESULT_OK does nothing. If permission is denied, no status callback is
     * registered, so a later connection can only end through the timeout task.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                try {
                    // Request code 3 starts the profile named by profileName.
                    vpnService.startProfile(profileName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 7) {
                try {
                    vpnService.registerStatusCallback(statusCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * super.onAttach runs first so that getActivity is available for the analytics call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseAnalytics.getInstance(getActivity()).logEvent("onAttach", null);
    }

    /**
     * Returns false and ignores messages that arrive after the activity is gone. Only what 0 (VPN
     * status) is handled. On success it deletes the activity.json written by injectCacheFilePath,
     * sends the lower-case country code to the service, and opens ConnectedActivity with a flag
     * name such as "flag_big_us" for "US", then finishes this activity.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (getActivity() == null) {
            Log.w("handleMessage", "received Message after activity destroyed!" + msg.toString());
            return false;
        }
        if (msg.what == 0) { // VPN status
            String status = (String) msg.obj;
            Log.w("OpenVPNService", status);
            // Other states, such as intermediate connection steps, are only logged; the connecting
            // dialog stays until success or timeout.
            if (status.contains("CONNECTED|SUCCESS")) {
                if (connectingDialog != null) {
                    connectingDialog.dismiss();
                }
                if (currentHost != null && vpnService != null) {
                    File activityFile = new File(getActivity().getCacheDir() + "/" + "activity.json");
                    activityFile.delete();
                    try {
                        vpnService.setCountryCode_APIService(currentHost.getLocation().getCountryCode().toLowerCase());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(getActivity(), ConnectedActivity.class);
                    if (currentHost != null)
                        i.putExtra("flag", "flag_big_" + currentHost.getLocation().getCountryCode().toLowerCase());
                    else
                        i.putExtra("flag", "");
                    i.putExtra("AdLoaded", adLoaded);
                    startActivity(i);
                    getActivity().finish();
                } else {
                    Log.w("handleMessage", "got CONNECTED, but vCurrentServer is null!");
                }
            }
        }
        return true;
    }

    /**
     * Runs on the main thread through pingHandler, and only the first result for each index is
     * applied, since -1 marks a pending ping. The list is re-sorted by ping and then location, but
     * only when the server is visible under the current filter.
     */
    private void updatePing(int index, Integer pingTime) {
        if (hostList.get(index).getPing() == -1) {
            hostList.get(index).setPing(pingTime);

            int old_pos = filteredHosts.indexOf(hostList.get(index));
            if (old_pos != -1) {
                filteredHosts.remove(old_pos);
                filteredHosts.add(old_pos, hostList.get(index));

                adapter.sort(ServerSort.chain(ServerSort.PING_SORT, ServerSort.LOCATION_SORT));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requesting the view already shown returns early. A class other than the two known ones
     * changes no visibility but is still recorded.
     */
    public void switchListView(Class<? extends ListView> toView) {
        if (toView == listType)
            return;

        if (toView == ExpandableListView.class) {
            expandableListView.setVisibility(View.VISIBLE);
            serverListView.setVisibility(View.GONE);
        } else if (toView == ListView.class) {
            expandableListView.setVisibility(View.GONE);
            serverListView.setVisibility(View.VISIBLE);
        }
        listType = toView;
    }


    /**
     * Sorts filteredHosts through the flat adapter with a primary and a tie-break comparator, and
     * always returns false. The country sort switches to the grouped view because rebuildGroups
     * starts a new group at every country change. Unsorted order us, de, us would give three
     * groups; sorted by country it gives two.
     */
    public boolean onSortMenuSelected(int menuItemId) {

        ArrayAdapter aAdapter = (ArrayAdapter) serverListView.getAdapter();
        switch (menuItemId) {
            case R.id.action_sortByPing:
                aAdapter.sort(ServerSort.chain(ServerSort.PING_SORT, ServerSort.LOCATION_SORT));
                aAdapter.notifyDataSetChanged();
                switchListView(ListView.class);
                break;
            case R.id.action_sortByLocation:
                aAdapter.sort(ServerSort.chain(ServerSort.LOCATION_SORT, ServerSort.PING_SORT));
                aAdapter.notifyDataSetChanged();
                switchListView(ListView.class);
                break;
            case R.id.action_sortByCountry:
                aAdapter.sort(ServerSort.chain(ServerSort.COUNTRY_SORT, ServerSort.LOCATION_SORT));
                aAdapter.notifyDataSetChanged();
                switchListView(ExpandableListView.class);
                break;
        }
        return false;
    }

    /**
     * Pings one hostList entry, given by index, with a decrypted suffix added to its name. Any
     * exception leaves the result at -1, and the result always goes to pingHandler so that the
     * completion count still advances.
     */
    class PingThread extends Thread {
        private int index;

        public PingThread(int idx) {
            index = idx;
        }

        public void run() {
            Integer retval = -1;
            try {
                retval = PingClient.getInstance().ping(hostList.get(index).getName() + StringCipher.decrypt("Xq7uSI13BHjVg8e6NyGu6A=="));
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("index", index);
            b.putInt("pingtime", retval);
            msg.setData(b);
            pingHandler.sendMessage(msg);
        }
    }

    /**
     * Every keystroke re-runs the flat adapter's filter. The grouped view follows because
     * publishResults calls notifyDataSetChanged, which rebuilds the groups.
     */
    private class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((Filterable) serverListView.getAdapter()).getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Runs on the main thread, either from timeoutHandler after 40 s or directly from the
     * NullPointerException branch. It returns early when detached; otherwise it dismisses the
     * connecting dialog, asks the service to disconnect, and shows the timed-out message.
     */
    private class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (connectingDialog != null)
                connectingDialog.dismiss();

            try {
                if (vpnService != null)
                    vpnService.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.connection_timed_out)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Groups filteredHosts into runs of consecutive servers with the same country code. A child
     * position is flattened back to a filteredHosts index by adding up the sizes of the earlier
     * groups, which only matches while the groups reflect the list's current order.
     */
    public class GroupedServerAdapter extends BaseExpandableListAdapter {

        private ServerListAdapter serverAdapter;
        ArrayList<ServerGroup> groups;
        private boolean grouped = true;
        private LayoutInflater inflater;
        private ExpandableListView.OnChildClickListener childClickListener =
                new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Passes the flattened index so that selectedIndex means the same thing as
                        // a tap in the flat list; returning false leaves the default handling in
                        // place.
                        itemClickListener.onItemClick(parent, v, flattenPosition(groupPosition, childPosition), id);
                        return false;
                    }
                };

        /**
         * filteredHosts must already be filled, because the groups are built here at once.
         */
        public GroupedServerAdapter(ServerListAdapter aAdapter) {
            serverAdapter = aAdapter;
            inflater = getActivity().getLayoutInflater();
            rebuildGroups();
        }

        public ExpandableListView.OnChildClickListener getChildClickListener() {
            return childClickListener;
        }

        /**
         * With groups of sizes 3 and 2, group 1 child 1 gives 3 + 1 = 4.
         */
        private int flattenPosition(int groupPosition, int childPosition){
            int result = 0;
            for(int i = 0; i < groupPosition; i++){
                result += groups.get(i).getServerCount();
            }
            result += childPosition;
            return result;
        }

        /**
         * Groups are rebuilt before super notifies, so redrawn views read the new grouping.
         */
        @Override
        public void notifyDataSetChanged() {
            rebuildGroups();
            super.notifyDataSetChanged();
        }

        /**
         * name starts as "", so the first server always opens a group, and each later change of
         * lower-cased country code closes the previous group. The last group is added after the
         * loop when it has servers. An empty filteredHosts gives no groups and logs a note.
         */
        private void rebuildGroups() {
            String name = "";
            ServerGroup building = null;
            groups = new ArrayList<ServerGroup>();
            for (Server host : filteredHosts) {
                if (!name.equals(host.getLocation().getCountryCode().toLowerCase())) {
                    if(building != null)
                        groups.add(new ServerGroup(building));
                    name = host.getLocation().getCountryCode().toLowerCase();
                    building = new ServerGroup(name);
                }
                building.addServer(host);
            }
            if (building != null && building.getServerCount() > 0){
                groups.add(building);
            }
            if(groups.isEmpty()){
                Log.d("updateByCountryList", "serversByCountry is empty!");
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The null branch covers only a null element; an index outside the list throws from
            // ArrayList.get.
            ServerGroup group = groups.get(groupPosition);
            if (group == null){
                Log.d("getChildrenCount", "ERROR! groupPosition " + groupPosition + "is out of bounds!");
                return 0;
            } else {
                return group.getServerCount();
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            ServerGroup group = groups.get(groupPosition);
            if (group == null){
                Log.d("getGroup", "ERROR! groupPosition " + groupPosition + "is out of bounds!");
                return group;
            } else {
                return group;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Maps the group and child position to a filteredHosts index and returns that server.
            return filteredHosts.get(flattenPosition(groupPosition, childPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the flattened position, which changes whenever the list is sorted or
            // filtered; hence hasStableIds returns false.
            return flattenPosition(groupPosition, childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses convertView when given. The country name comes from CountryCodes, and the flag is
         * looked up by resource name "flag_" plus the lower-case code in the app package; an id of
         * 0 means no such drawable, so flag_un is used instead.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            View rootView = convertView;
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.expandable_server_list_parent, parent, false);
            }
            if (groups.isEmpty() || groups.get(groupPosition) == null)
                return rootView;
            TextView txtName = rootView.findViewById(R.id.textLabelCountry);

            ServerGroup group = groups.get(groupPosition);
            String countryCode = group != null ? group.getName() : "";
            txtName.setText(CountryCodes.getInstance().getCountryName(countryCode));

            ImageView left_pic = rootView.findViewById(R.id.left_pic);
            String resName = group != null ? "flag_" + group.getName().toLowerCase() : "flag_";
            int flagId = getActivity().getResources().getIdentifier(resName, "drawable", "com.calmefen.vpnfree");
            if (flagId != 0)
                left_pic.setImageResource(flagId);
            else
                left_pic.setImageResource(getActivity().getResources().getIdentifier("flag_un", "drawable", "com.calmefen.vpnfree"));

            rootView.setClickable(false);
            return rootView;

        }

        /**
         * Reuses the flat adapter's row builder with the expandable layout and suppressCountry
         * true, so a child row shows only the city under its country header.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
            int index = flattenPosition(groupPosition, childPosition);
            View rootView = serverAdapter.createRowView(index, convertView, parent, R.layout.custom_spinner_expandable, true);
            rootView.setClickable(false);
            return rootView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Built on filteredHosts, and getCount reads that list directly. Sorts and change notices are
     * passed on to the linked group adapter so both views stay in step.
     */
    public class ServerListAdapter extends ArrayAdapter<Server> implements Filterable {

        private BaseExpandableListAdapter groupAdapter = null;

        public ServerListAdapter(Context context, int resource, List<Server> objects) {
            super(context, resource, objects);
        }

        public void setGroupAdapter(BaseExpandableListAdapter aAdapter) {
            groupAdapter = aAdapter;
        }

        /**
         * Notifies after every sort so that the grouped adapter rebuilds its runs in the new
         * order.
         */
        @Override
        public void sort(Comparator<? super Server> comparator) {
            super.sort(comparator);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            if (groupAdapter != null)
                groupAdapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredHosts.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        public View getRowView(int position, View convertView, ViewGroup parent) {
            return this.createRowView(position, convertView, parent, R.layout.custom_spinner, false);
        }

        /**
         * Always inflates a new row and ignores convertView. suppressCountry shows only the city;
         * otherwise the location's full description is shown. A ping of -1 shows as pending and -2
         * as timed out; any other value, such as 42, shows as "42" plus the milliseconds label.
         */
        public View createRowView(int position, View convertView, ViewGroup parent, int resource, boolean suppressCountry) {
            Server server = filteredHosts.get(position);
            View rowView = getActivity().getLayoutInflater().inflate(resource, parent, false);
            TextView locationView = rowView.findViewById(R.id.textLabelLocation);
            if (suppressCountry) {
                locationView.setText(server.getLocation().getCity());
            } else {
                locationView.setText(server.getLocation().describe(true));
            }
            TextView serverName = rowView.findViewById(R.id.textServerName);
            serverName.setText(server.getLocation().getRegion());
            TextView pingView = rowView.findViewById(R.id.textViewPing);
            switch (filteredHosts.get(position).getPing()) {
                case -1:
                    pingView.setText(R.string.getting_ping);
                    break;
                case -2:
                    pingView.setText(R.string.timed_out);
                    break;
                default:
                    pingView.setText(filteredHosts.get(position).getPing().toString() + getString(R.string.milliseconds_short));
                    break;
            }
            ImageView left_pic = rowView.findViewById(R.id.left_pic);
            String resName = "flag_" + filteredHosts.get(position).getLocation().getCountryCode().toLowerCase();
            // An id of 0 means no drawable with that name exists, so the row shows flag_un
            // instead.
            int flagId = getActivity().getResources().getIdentifier(resName, "drawable", "com.calmefen.vpnfree");
            if (flagId != 0)
                left_pic.setImageResource(flagId);
            else
                left_pic.setImageResource(getActivity().getResources().getIdentifier("flag_un", "drawable", "com.calmefen.vpnfree"));

            ProgressBar pBar = rowView.findViewById(R.id.progressBar);
            // A worst load of 93.4 rounds to 93, which is 90 or more, so the bar is hidden and the
            // full label shown. This is the same threshold that blocks connecting in
            // itemClickListener.
            pBar.setProgress((int) Math.round(filteredHosts.get(position).getWorstLoad()));

            if (pBar.getProgress() >= 90) {
                pBar.setVisibility(View.GONE);
                rowView.findViewById(R.id.textFull).setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call. performFiltering runs off the main thread over
            // the full hostList, so erasing the text brings every server back. publishResults
            // refills filteredHosts in place in hostList order, which drops any earlier sort.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filteredHosts.clear();
                    filteredHosts.addAll((ArrayList<Server>) results.values);
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fres = new FilterResults();
                    ArrayList<Server> values = new ArrayList<Server>();
                    // Matching is a case-insensitive substring test on Location.toString: typing
                    // "lon" keeps every server whose location text contains "lon" in any case.
                    String filter = constraint.toString().toLowerCase();
                    for (int i = 0; i < hostList.size(); i++) {
                        if (hostList.get(i).getLocation().toString().toLowerCase().contains(filter)) {
                            values.add(hostList.get(i));
                        }
                    }
                    fres.count = values.size();
                    fres.values = values;
                    return fres;
                }
            };
        }

    }
}
