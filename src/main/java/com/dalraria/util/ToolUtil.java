package com.dalraria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Small helpers for input checks, content digests and traffic figures.
 */
public class ToolUtil {
    private static final String[] BPS_UNITS = {"Kbps", "Mbps", "Gbps", "Tbps"};
    private static final String[] BYTE_UNITS = {"MB", "GB", "TB"};

    /**
     * True for a non-empty string of the digits 0 to 9 only.
     */
    public static boolean isInteger(String str) {
        // matches needs the whole string to match, so signs, spaces and decimals fail. There is no
        // length limit, so a true result may not fit in an int.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * Hex SHA-256 of the UTF-8 text; "" for null or empty text, so no content ever equals it.
     */
    public static String sha256(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps a leading zero and prints negative bytes unsigned, so each byte gives
                // two characters and the result is always 64 long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(e.getMessage());
            return "";
        }
    }

    /**
     * A rate in bits per second as {value, unit}, from Kbps up, e.g. 1500000 gives {"1.50", "Mbps"}.
     */
    public static String[] transbpsArr(double bitsPerSecond) {
        // Dividing by 1000 starts the scale at Kbps: 1500000 becomes 1500 Kbps, then 1.50 Mbps.
        return scale(bitsPerSecond / 1000, 1000, BPS_UNITS);
    }

    /**
     * A rate in bits per second as display text, e.g. "1.50 Mbps".
     */
    public static String transbps(double bitsPerSecond) {
        String[] arr = transbpsArr(bitsPerSecond);
        return arr[0] + " " + arr[1];
    }

    /**
     * A byte count as display text, from MB up, e.g. 3145728 gives "3.00 MB".
     */
    public static String transBytes(double bytes) {
        // Binary steps: 3145728 / 1048576 gives 3.00 MB. Anything under 1 MB stays a fraction of
        // MB, e.g. 524288 gives "0.50 MB".
        String[] arr = scale(bytes / (1024 * 1024), 1024, BYTE_UNITS);
        return arr[0] + " " + arr[1];
    }

    /**
     * Divides until the value is below step or the last unit is reached, so 5000 Tbps stays
     * "5000.00 Tbps". Locale.US keeps the decimal point a dot.
     */
    private static String[] scale(double value, int step, String[] units) {
        int unit = 0;
        while (value >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        return new String[]{String.format(Locale.US, "%.2f", value), units[unit]};
    }
}
