/*
 * Gives the service and its threads a UI handler, filter and heartbeat settings, and a package
 * name.
 */
package com.dalraria.service;

import android.os.Handler;

import com.dalraria.entity.FilterConfig;

public interface ServiceCallback {
    FilterConfig getFilterConfig();
    Handler getHandler();
    String getHeartUrl();
    Integer getHeartInterval();
    String getPackageName();
}
