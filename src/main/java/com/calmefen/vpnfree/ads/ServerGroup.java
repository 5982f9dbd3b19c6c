/*
 * Collects servers under one name. The copy constructor builds a new list holding the same Server
 * objects, so adding to the copy leaves the original's count unchanged.
 */
package com.calmefen.vpnfree.ads;

import java.util.ArrayList;
import java.util.List;

/** The servers of one country, under its code. */
public class ServerGroup {

    private final String name;
    private final List<Server> servers = new ArrayList<>();

    public ServerGroup(String name) {
        this.name = name;
    }

    public ServerGroup(ServerGroup other) {
        this(other.name);
        servers.addAll(other.servers);
    }

    public String getName() {
        return name;
    }

    public void addServer(Server server) {
        servers.add(server);
    }

    public int getServerCount() {
        return servers.size();
    }
}
