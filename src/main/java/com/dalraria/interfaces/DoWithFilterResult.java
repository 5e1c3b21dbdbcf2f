/*
 * Callback receiving a filtered domain, port, SNI and identifier.
 */
package com.dalraria.interfaces;

public interface DoWithFilterResult {
    void doWithFilterResult(String domainName, int port, String sni, String uuid);
}
