package com.dalraria.entity;

import android.graphics.drawable.Drawable;

/**
 * One row of the upgrade-method list: type 0 opens the download in a browser, type 1 a market.
 */
public class UpMethodEntity extends LocalPackageInfo {

    /**
     * Adds nothing to LocalPackageInfo; the same type rule (0 browser, 1 market) applies.
     */
    public UpMethodEntity(int type, Drawable appIcon, String appName, String packageName, String className) {
        super(type, appIcon, appName, packageName, className);
    }
}
