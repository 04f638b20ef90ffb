/*
 * Collects mail servers in insertion order; getServers returns the live list, so changes to it
 * affect this object.
 */
package com.syratec.model;

import java.util.ArrayList;
import java.util.List;

public class MailServers {

    private List<MailServer> servers = new ArrayList<>();

    public void addServer(MailServer server) {
        servers.add(server);
    }

    public List<MailServer> getServers() {
        return servers;
    }
}
