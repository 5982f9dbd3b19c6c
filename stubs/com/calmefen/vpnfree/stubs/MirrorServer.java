/*
 * Stand-in for the provider's mirror server, for the start and the tests: a JDK HttpServer on this machine.
 * Any path gets the server list of stubs/servers.json, "$HOST" in it read as this server's host and port,
 * encrypted with the list key; a path that ends in the MD5 of a listed host's name gets that host's profile
 * (client, dev tun, remote <host> <port> from the host's "remote"), encrypted with the profile key.
 */
package com.calmefen.vpnfree.stubs;

import com.calmefen.vpnfree.ads.Md5;
import com.calmefen.vpnfree.ads.Xtea;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class MirrorServer {

    private static final String LIST_KEY = "CRbIV2yYW3mCoDZ8Nhk+bg==";
    private static final String PROFILE_KEY = "vdQ5p4AKUFd0a89DHcyfcQ==";
    private final HttpServer server;
    private final byte[] encryptedList;
    private final JSONArray hosts;

    /** Starts serving on the given port of localhost; 0 takes any free one. */
    public MirrorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String list = new String(Files.readAllBytes(Paths.get("stubs/servers.json")), StandardCharsets.UTF_8)
                .replace("$HOST", "localhost:" + server.getAddress().getPort());
        encryptedList = encrypt(LIST_KEY, list);
        try {
            hosts = new JSONObject(list).getJSONArray("hosts");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL that the app's vpnfree.mirrors setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = encryptedList;
            for (int i = 0; i < hosts.length(); i++) {
                JSONObject host = hosts.getJSONObject(i);
                if (exchange.getRequestURI().getPath().endsWith(Md5.md5(host.getString("hostname")))) {
                    String remote = host.getString("remote").replace(':', ' ');
                    body = encrypt(PROFILE_KEY, "client\ndev tun\nremote " + remote + "\n");
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static byte[] encrypt(String key, String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
        Xtea xtea = new Xtea();
        xtea.setKey(Base64.decodeBase64(key));
        xtea.encryptBlocks(data, 0, data.length);
        return data;
    }
}
