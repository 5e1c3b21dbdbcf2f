/*
 * Callback receiving a connection attempt's result: addressing, MTU and gateway details, timeout,
 * route names, and whether to connect.
 */
package com.dalraria.interfaces;

import org.json.JSONArray;

public interface DoWithConnResult {
    void doWithConnResult(int code, Integer tcpPort, String ip, Integer localMTU, Integer prefixLength, String gateway, String publicIP, String userId,
                          Integer timeout, String status, Integer remoteMTU, String accessRouteName, JSONArray lastmileNames, boolean needToConnect);

}
