package com.dalraria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalraria.R;
import com.dalraria.enums.NetworkType;

import java.util.regex.Pattern;

/**
 * Utility to get/set network availability, network type, VPN connection, etc.
 */
public class NetworkUtil {

    /**
     * Cache is null until a refresh or getRefreshedNetworkType runs; getCachedNetworkType does not
     * fill it.
     */
    private static NetworkType type;
    private static boolean hasVPN;

    /**
     * Return cached network type. If no cache available, invoke system API to retrieve network information.
     *
     * @param context application context
     * @return cached network type
     */
    public static NetworkType getCachedNetworkType(Context context) {
        if (type != null) {
            return type;
        } else {
            return getSystemNetwork(context);
        }
    }

    /**
     * Invoke system API to retrieve network information and cache the value
     *
     * @param context application context
     * @return refreshed network type
     */
    public static NetworkType getRefreshedNetworkType(Context context) {
        type = getSystemNetwork(context);
        return type;
    }

    /**
     * Invoke system API to retrieve network information and cache the value
     *
     * @param context application context
     */
    public static void refreshNetworkType(Context context) {
        type = getSystemNetwork(context);
    }

    /**
     * Check if there is any active VPN and cache the result
     *
     * @param context application context
     */
    public static void setHasVPN(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (networkInfo != null) {
                // Left unchanged when there is no VPN network info, so a previous true can
                // persist.
                hasVPN = networkInfo.isConnectedOrConnecting();
            }
        }
    }

    /**
     * Check if there is any active VPN
     *
     * @return VPN active status
     */
    public static boolean isHasVPN() {
        return hasVPN;
    }

    /**
     * Invoke system API to get current active network type information
     *
     * @param context application context
     * @return current network type
     */
    public static NetworkType getSystemNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NetworkType.NONE;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        NetworkType type;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {//判断是否为WIFI状态
                type = NetworkType.WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {//判断是否为蜂窝的状态
                type = NetworkType.MOBILE;
            } else {
                type = NetworkType.UNKNOWN;
            }
        } else {
            type = NetworkType.NONE;
        }
        return type;
    }

    /**
     * Check if network has changed
     *
     * @param newType new current active network type
     * @return network change status
     */
    public static boolean isNetworkChange(NetworkType newType) {
        boolean isChange;
        // With no cached type yet, nothing counts as a change.
        if (type == null) {
            isChange = false;
        } else {
            isChange = type != newType;
        }
        return isChange;
    }

    /**
     * Print current network action to log file
     *
     * @param context application context
     */
    public static void printLog(Context context) {
        // Throws NullPointerException when type has never been cached; UNKNOWN logs nothing.
        switch (type) {
            case NONE:
                LogUtil.i(context.getString(R.string.network_notavail));
                break;
            case WIFI:
                LogUtil.i(context.getString(R.string.switch_wifi));
                break;
            case MOBILE:
                LogUtil.i(context.getString(R.string.switch_cellular));
                break;
        }
    }

    private static final String IPv4 = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";

    /**
     * Check if the input is an IPv4 address
     *
     * @param IP IP address to be verified
     * @return IPv4 validation status
     */
    public static boolean isIPv4(String IP) {
        Pattern pattern = Pattern.compile(IPv4);
        return pattern.matcher(IP).matches();
    }
}
