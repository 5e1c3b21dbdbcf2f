package com.dalraria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.unicloudwan";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "unicloudwanGoogleplay";
    public static final int VERSION_CODE = 509;
    public static final String VERSION_NAME = "5.6.18";
    // Fields from product flavor: unicloudwanGoogleplay
    public static final String MARKET = "GOOGLEPLAY";
    public static final Boolean SUPPORT_APPEX = Boolean.parseBoolean("false");
    // Fields from default config.
    public static final String CHANNEL = "UniDalraRia";
    public static final String ASSIGN_AUTH_ORCH_URL = "auth.vendor.example";  //domain authorization server
    public static final String BACKUP_ASSIGN_AUTH_ORCH_URL = "authbak.vendor.example";  //backup domain authorization server

    public static final String FLAVOR_brand = "unicloudwan";
    public static final String FLAVOR_market = "googleplay";
}
