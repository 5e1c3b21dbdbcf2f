/*
 * Probes one DNS server by resolving one domain through it, and counts down a shared latch only
 * when an answer comes back.
 */
package com.dalraria.thread;

import com.dalraria.util.LogUtil;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsQueryRunable implements Runnable {

    private String queryDomain;
    private final String queryDns;
    private final CountDownLatch count;

    public DnsQueryRunable(String domain,String dns,CountDownLatch latch) {
        queryDomain = domain;
        queryDns = dns;
        count = latch;
    }

    @Override
    public void run() {
        String res = null;
        try {
            Lookup lookup = new Lookup(queryDomain);
            // With caching off, the answer must come from the server under test rather than from
            // an earlier lookup.
            lookup.setCache(null);
            lookup.setResolver(new SimpleResolver(queryDns));
            Record[] recs = lookup.run();
            if (recs != null && recs.length > 0) {
                res = recs[0].rdataToString();
            }
        } catch (TextParseException | NullPointerException | UnknownHostException ignored) {
        }
        // Failures leave the latch alone, so the waiting caller learns of them only by timing out;
        // an exception not caught above ends the thread the same way.
        if (res!=null && !res.isEmpty()) {
            LogUtil.d("Server: " + queryDns + " Domain: " + queryDomain + " OK "+res);
            count.countDown();
        } else {
            LogUtil.d("Server: " + queryDns + " Domain: " + queryDomain + " Failed");
        }
    }
}
