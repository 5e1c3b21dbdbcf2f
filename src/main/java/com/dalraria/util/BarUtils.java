/*
 * Reads the system status and navigation bar heights in pixels from the platform's own dimension
 * resources.
 */
package com.dalraria.util;

import android.content.res.Resources;

public class BarUtils {

    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    public static int getNavBarHeight() {
        return systemDimension("navigation_bar_height");
    }

    /**
     * An identifier of 0 means the platform has no such resource, which yields a height of 0
     * instead of a lookup exception.
     */
    private static int systemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
