/*
 * Measures the round trip to a host by timing a plain HTTP request, through one shared instance.
 */
package com.calmefen.vpnfree.ads;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PingClient {

    private static final int TIMEOUT_MS = 5000;
    private static final PingClient INSTANCE = new PingClient();

    public static PingClient getInstance() {
        return INSTANCE;
    }

    /** Times one HTTP GET of http://target, in ms; -2 when it fails or times out. */
    public Integer ping(String target) {
        long start = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Opening the input stream waits for the response headers; the body is never read. An
            // HTTP error status also throws here, so it also gives -2.
            connection.getInputStream().close();
            return (int) ((System.nanoTime() - start) / 1000000);
        } catch (IOException e) {
            // -2 matches the timed-out value that Server uses; -1 stays free to mean not yet
            // pinged.
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
