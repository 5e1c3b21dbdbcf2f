/*
 * Reacts to connectivity-change broadcasts by refreshing the cached network type and VPN state,
 * and logs when the type changed. While a network is present, it then compares the DNS servers and
 * the MTU against what the AgentRunable holds. A changed DNS list (when an earlier list was
 * cached) or an MTU mismatch is pushed to the AgentRunable on a new background thread, so
 * onReceive returns without waiting. Without an AgentRunable the caches are still refreshed but
 * nothing is reset.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.thread.AgentRunable;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DnsServersDetector;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;

import java.util.Arrays;

public class NetChangeReceiver extends BroadcastReceiver {


    /**
     * May be null; every use below is guarded, so the receiver then only keeps NetworkUtil's cache
     * current.
     */
    private final AgentRunable agentRunable;

    public static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public NetChangeReceiver(AgentRunable runnable) {
        agentRunable = runnable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; the action match ignores case.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
            // Store current network type for comparison
            NetworkType oldType = NetworkUtil.getCachedNetworkType(context);

            // Get latest network type
            NetworkUtil.refreshNetworkType(context);

            // Check VPN
            NetworkUtil.setHasVPN(context);

            // Print info when network change
            if (NetworkUtil.isNetworkChange(oldType)) {
                // isNetworkChange gets the type read before the refresh, so logging happens only
                // when it reports a change against the refreshed state.
                NetworkUtil.printLog(context);
            }


            // Get latest network type from cache
            NetworkType networkType = NetworkUtil.getCachedNetworkType(context);

            // Nothing to do without a network
            if (networkType == null) {
                return;
            }

            // NONE is handled like null: no DNS or MTU work is done without a connection.
            if (networkType == NetworkType.NONE) {
                return;
            }

            // Get old DNS server
            String[] oldDNSServers = DnsServersDetector.getCachedServers();

            // Get new DNS servers
            String[] dnsServers = DnsServersDetector.getServers(context);

            // Comma-separated new DNS servers
            String strNewDNS = "";

            // Parse new DNS servers
            for (String dns : dnsServers) {
                // Joins with a trailing comma that is trimmed below, e.g. {"a","b"} gives "a,b";
                // an empty array leaves "" and the trim is skipped.
                strNewDNS = strNewDNS + dns + ",";
            }
            if (strNewDNS.endsWith(",")) {
                strNewDNS = strNewDNS.substring(0, strNewDNS.length() - 1);
            }

            // A null cached list means no earlier detection, so the first lookup only fills the
            // cache and triggers no reset; an equal list, with the same entries in the same order,
            // also skips it.
            if (oldDNSServers != null && !Arrays.equals(oldDNSServers, dnsServers)) {
                LogUtil.i(context.getString(R.string.refresh_dns, strNewDNS));
                // Copied into a final local because strNewDNS is reassigned and so cannot be
                // captured by the anonymous thread.
                final String newDns = strNewDNS;
                if (agentRunable != null) {
                    // resetDNS runs off the broadcast thread; a false result is reported to the
                    // screen as an invalid token.
                    new Thread() {
                        @Override
                        public void run() {
                            if (!agentRunable.resetDNS(context, newDns)) {
                                agentRunable.sendMessage(MessageValue.INVALID_TOKEN);
                            }
                        }
                    }.start();
                }
            }

            if (agentRunable != null) {
                // The DNS step above has already run; a zero MTU ends here before the device MTU
                // is read.
                int currentMtu = agentRunable.getMtu();
                // Disconnected
                if (currentMtu == 0) {
                    return;
                }

                final int newMTU = DeviceUtil.getMtu(context, false);

                // Only a differing value triggers resetMTU, which runs on its own thread like
                // resetDNS; its result is not checked.
                if (currentMtu != newMTU) {
                    new Thread() {
                        public void run() {
                            agentRunable.resetMTU(context, newMTU);
                        }
                    }.start();
                }
            }
        }

    }
}
