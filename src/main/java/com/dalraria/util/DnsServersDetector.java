package com.dalraria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the DNS servers of the active network and remembers the last answer.
 */
public class DnsServersDetector {
    /**
     * Static and shared by every caller; each getServers call overwrites it, even with an empty
     * array.
     */
    private static String[] cachedServers;

    /**
     * The DNS servers of the active network, empty when there are none; the answer is kept for
     * getCachedServers.
     */
    public static String[] getServers(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            Network network = manager.getActiveNetwork();
            // With no active network or no link properties, the answer is an empty array, and it
            // is still cached.
            LinkProperties properties = network == null ? null : manager.getLinkProperties(network);
            if (properties != null) {
                for (InetAddress address : properties.getDnsServers()) {
                    // getHostAddress gives the numeric text, with no lookup.
                    servers.add(address.getHostAddress());
                }
            }
        }
        cachedServers = servers.toArray(new String[0]);
        return cachedServers;
    }

    /**
     * The answer of the last getServers call, or null before the first one.
     */
    public static String[] getCachedServers() {
        // null means getServers was never called, while an empty array means no servers were
        // found.
        return cachedServers;
    }
}
