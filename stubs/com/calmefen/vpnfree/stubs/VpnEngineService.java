/*
 * Stand-in for the device-level VPN engine behind IOpenVPNAPIService: it builds no tunnel.
 * startVPN reads the profile's "remote <host> <port>" and tries a TCP connection to it off the main thread,
 * reporting CONNECTED/SUCCESS if it opens and NOTCONNECTED if not.
 */
package com.calmefen.vpnfree.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calmefen.vpnfree.api.IOpenVPNAPIService;
import com.calmefen.vpnfree.api.IOpenVPNStatusCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnEngineService extends Service {

    private static final Pattern REMOTE = Pattern.compile("(?m)^remote\\s+(\\S+)\\s+(\\d+)");
    private IOpenVPNStatusCallback callback;
    private String countryCode;

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public Intent prepare(String packageName) {
            // This stub always returns null; the OpenVPN for Android API returns null only when
            // the caller is already permitted, and otherwise an Intent that asks the user.
            return null;
        }

        @Override
        public void startProfile(String profileUUID) {
            // Every profile UUID fails here, while the real engine starts the stored profile with
            // that UUID.
            report("NOTCONNECTED", "no stored profile " + profileUUID);
        }

        @Override
        public void startVPN(String inlineConfig) {
            Matcher remote = REMOTE.matcher(inlineConfig);
            if (!remote.find()) {
                report("NOTCONNECTED", "no remote in the profile");
                return;
            }
            new Thread(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(remote.group(1), Integer.parseInt(remote.group(2))), 10000);
                    report("CONNECTED", "SUCCESS");
                } catch (IOException e) {
                    report("NOTCONNECTED", e.toString());
                }
            }).start();
        }

        @Override
        public void disconnect() {
            report("NOTCONNECTED", "disconnected");
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) {
            callback = cb;
        }

        @Override
        public void setCountryCode_APIService(String code) {
            countryCode = code;
            Log.i("VpnEngineService", "country " + countryCode);
        }
    };

    private void report(String state, String message) {
        try {
            if (callback != null) {
                callback.newStatus(null, state, message, "LEVEL_" + state);
            }
        } catch (RemoteException e) {
            Log.w("VpnEngineService", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
