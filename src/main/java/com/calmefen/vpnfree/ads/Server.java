package com.calmefen.vpnfree.ads;

public class Server {

    private final String name;
    private final Location location;
    private final double cpuUsage;
    private final double upPerc;
    private final double downPerc;
    /**
     * -1 means not yet pinged, and PingClient gives -2 when the ping failed.
     */
    private Integer ping = -1;

    public Server(String name, Location location, double cpuUsage, double upPerc, double downPerc) {
        this.name = name;
        this.location = location;
        this.cpuUsage = cpuUsage;
        this.upPerc = upPerc;
        this.downPerc = downPerc;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    /** The highest of the server's three loads (CPU, upload, download), in percent. */
    public double getWorstLoad() {
        // Example: CPU 30, upload 5 and download 12 give 30.
        return Math.max(cpuUsage, Math.max(upPerc, downPerc));
    }

    /** The ping in ms; -1 until pinged, -2 when the ping timed out. */
    public Integer getPing() {
        return ping;
    }

    public void setPing(Integer ping) {
        this.ping = ping;
    }
}
