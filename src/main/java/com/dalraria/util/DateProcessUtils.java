/*
 * Returns the current local time as a compact digits-and-underscore stamp that can be used in file
 * names.
 */
package com.dalraria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateProcessUtils {
    public static String getCurrentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return simpleDateFormat.format(new Date());
    }
}
