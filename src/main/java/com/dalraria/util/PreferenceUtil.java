/*
 * Stores app settings as strings in one private SharedPreferences file, encrypting through AesUtil
 * on write and decrypting on read. init must run first. Until then getValue returns the default,
 * setValue and saveToPreference do nothing, and loadFromPreference returns an empty map. The
 * boolean helpers store flags as the strings 1 and 0.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class PreferenceUtil {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("APXRTT", Context.MODE_PRIVATE);
    }

    /**
     * Fills ten fixed keys with stored values or defaults: 0 for the interval and time stamp, 1
     * for FIRSTRUNNING, and empty for the rest.
     */
    public static Map<String,String> loadFromPreference(){
        Map<String,String> config = new HashMap<>(3);
        if( preferences != null ){
            //get decrypt username
            config.put("USERNAME", getValue("USERNAME",""));
            //get decrypt password
            config.put("PASSWORD", getValue("PASSWORD",""));
            //get decrypt customerid
            config.put("CUSTOMERID", getValue("CUSTOMERID",""));
            //get decrypt authurl
            config.put("AUTHURL", getValue("AUTHURL",""));
            //get decrypt update interval
            config.put("UPDATE_INTERVAL", getValue("UPDATE_INTERVAL","0"));
            //get decrypt last time stamp
            config.put("LAST_TIME_STAMP", getValue("LAST_TIME_STAMP","0"));
            config.put("FIRSTRUNNING", getValue("FIRSTRUNNING","1"));
            config.put("TOKEN", getValue("TOKEN",""));
            config.put("SN", getValue("SN",""));
            config.put("THIRD_PARTY_USER", getValue("THIRD_PARTY_USER",""));
        }
        return config;
    }

    public static void saveToPreference(Map<String,String> config){
        if( preferences == null || config == null )
            return;
        SharedPreferences.Editor editor = preferences.edit();
        // On API 22 and below, keys are stored as plain text with encrypted values; above it, keys
        // are encrypted too. getValue, setValue and clearPasswordAndUrl use the same split, so
        // data is only found on the side it was written on.
        if( Build.VERSION.SDK_INT <= 22 ) {
            for (Map.Entry<String, String> e : config.entrySet()) {
                editor.putString(e.getKey(), AesUtil.encrypt(e.getValue()));
            }
        } else {
            for(Map.Entry<String, String> e : config.entrySet()) {
                editor.putString(AesUtil.encrypt(e.getKey()), AesUtil.encrypt(e.getValue()));
            }
        }
        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }

    /**
     * Always removes PASSWORD and OTPTOKEN, and removes AUTHURL and TOKEN only when clearAll is
     * set. Unlike the other writers, it has no null check, so init must have run.
     */
    public static void clearPasswordAndUrl(boolean clearAll){
        SharedPreferences.Editor editor = preferences.edit();
        if( Build.VERSION.SDK_INT <= 22 ) {
            editor.remove("PASSWORD");
            if(clearAll){
                editor.remove("AUTHURL");
                editor.remove("TOKEN");
            }
            editor.remove("OTPTOKEN");
        }else{
            editor.remove(AesUtil.encrypt("PASSWORD"));
            if(clearAll){
                editor.remove(AesUtil.encrypt("AUTHURL"));
                editor.remove(AesUtil.encrypt("TOKEN"));
            }
            editor.remove(AesUtil.encrypt("OTPTOKEN"));
        }
        editor.commit();
    }
    public static void clearPasswordAndUrl(){
        clearPasswordAndUrl(true);
    }

    /**
     * FIRSTRUNNING defaults to 1, so this stays true until clearFirstRunning stores 0.
     */
    public static boolean IsFirstRunning(){
        return "1".equals(getValue("FIRSTRUNNING","1"));
    }

    public static boolean IsAcceptPolicy(){
        return "1".equals(getValue("ACCEPTPOLICY","0"));
    }

    public static boolean IsOuterAuth(){
        return "1".equals(getValue("OUTERAUTH","0"));
    }

    public static boolean IsOtpLogin(){
        return "1".equals(getValue("OTPTOKEN","0"));
    }
    public static boolean IsShowChangePassword(){
        return "1".equals(getValue("allowChangePass","0"));
    }
    public static boolean IsEnableForgetPassword(){
        return "1".equals(getValue("EnableForgetPassword","0"));
    }

    public static void setIsMobileUpload(boolean isMobileUpload) {
        if(isMobileUpload){
            setValue("IsMobileUpload", "1");
        }else{
            setValue("IsMobileUpload", "0");
        }
    }

    public static boolean IsMobileUpload() {
        return "1".equals(getValue("IsMobileUpload","0"));
    }

    public static void clearFirstRunning(){
        setValue("FIRSTRUNNING","0");
    }

    public static String getValue(String key,String defaultValue) {
        if( preferences == null )
            return defaultValue;
        if( Build.VERSION.SDK_INT <= 22 ) {
            return !preferences.contains(key) ?
                    defaultValue : AesUtil.decrypt(preferences.getString(key, defaultValue));

        } else {
            // Finding an entry by its encrypted key depends on AesUtil.encrypt giving the same
            // output for the same key every time. Because of the contains check, getString's
            // default is never used.
            return !preferences.contains(AesUtil.encrypt(key)) ?
                    defaultValue : AesUtil.decrypt(preferences.getString(AesUtil.encrypt(key), defaultValue));
        }
    }
    
    /**
     * With preferences unset this silently drops the value, and each call commits on its own.
     */
    public static void setValue(String key, String value) {
        if( preferences == null )
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if( Build.VERSION.SDK_INT <= 22 ) {
            editor.putString(key, AesUtil.encrypt(value));

        } else {
            editor.putString(AesUtil.encrypt(key), AesUtil.encrypt(value));
        }
        editor.commit();
    }
}
