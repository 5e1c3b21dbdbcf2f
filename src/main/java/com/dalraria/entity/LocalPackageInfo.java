/*
 * Immutable record of an installed app offered for opening a download: a type code, icon, label,
 * and package and class names. Only type codes 0 (browser) and 1 (market) are described; the
 * constructor keeps any int it is given without checking it.
 */
package com.dalraria.entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app that can open the download: type 0 is a browser, type 1 a market.
 */
public class LocalPackageInfo {
    private final int type;
    private final Drawable appIcon;
    private final String appName;
    private final String packageName;
    private final String className;

    public LocalPackageInfo(int type, Drawable appIcon, String appName, String packageName, String className) {
        this.type = type;
        this.appIcon = appIcon;
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
    }

    public int getType() {
        return type;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }
}
