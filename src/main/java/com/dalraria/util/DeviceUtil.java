/*
 * Collects device, locale, memory and network facts for diagnosis and provides screen-unit
 * helpers. saveDeviceInfoToFiles walks the EnumDevice constants in declaration order, asks
 * getDeviceInfo for each value, and writes one KEY:value line per constant to device.log in the
 * external diagnosis folder, replacing any earlier file. getDeviceInfo passes each key to the
 * private memory, MAC and address helpers or to NetworkUtil. The public IP and MTU methods
 * enumerate NetworkInterface themselves and fall back to empty strings or a 1500 default when
 * nothing matches or a caught exception occurs.
 */
package com.dalraria.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalraria.R;
import com.dalraria.enums.NetworkType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil {
    public static final String FILE_NAME = "device.log";

    /**
     * Falls back to the literal "NoSerial" when the Android ID is null or empty, so the caller
     * gets a non-empty string.
     */
    public static String getSn(Context context) {
        String serialNumber = getAndroidID(context);
        if (serialNumber == null || serialNumber.isEmpty()) {
            serialNumber = "NoSerial";
        }
        return serialNumber;
    }

    private static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The declaration order of these constants sets the line order of device.log, and each
     * constant's name is written as its line key, so renaming or reordering a constant changes the
     * log format.
     */
    private enum EnumDevice {
        DEVICE_TYPE,
        DEVICE_SYSTEM_NAME,
        DEVICE_VERSION,
        DEVICE_MANUFACTURE,
        DEVICE_LANGUAGE,
        DEVICE_TIME_ZONE,
        DEVICE_LOCAL_COUNTRY_CODE,
        DEVICE_CURRENT_DATE_TIME,
        DEVICE_HARDWARE_MODEL,
        DEVICE_NUMBER_OF_PROCESSORS,
        DEVICE_LOCALE,
        DEVICE_NETWORK_TYPE,
        DEVICE_IP_ADDRESS_IPV4,
        DEVICE_MAC_ADDRESS,
        DEVICE_TOTAL_MEMORY,
        DEVICE_FREE_MEMORY
    }

    /**
     * Get the device information, and save it into files.
     * @param context The application context.
     */
    public static void saveDeviceInfoToFiles(Context context) {
        String logFile = context.getExternalFilesDir(null) + "/diagnosis/" + FILE_NAME;
        boolean result = false;
        File file = new File(logFile);

        // An existing log is deleted first so each run starts a fresh file; if the delete fails,
        // the file still exists, createNewFile is skipped, result stays false and nothing is
        // written.
        if (file.exists() && !file.delete()) {
            LogUtil.e("Failed to delete system diagnosis log");
        }

        if (!file.exists()) {
            try {
                // createNewFile throws IOException when the diagnosis directory does not exist, so
                // that folder must be created before this call; the exception is only logged and
                // result stays false.
                result = file.createNewFile();
            } catch (IOException ex) {
                LogUtil.e(ex.getMessage());
            }
        }

        if (!result) {
            return;
        }

        // try-with-resources closes the writer and flushes the buffered lines; an IOException on
        // any line ends the loop and is logged.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (EnumDevice enumDevice: EnumDevice.values()) {
                // A line reads like "DEVICE_LANGUAGE:en"; when a lookup throws, getDeviceInfo
                // returns an empty string, so that field still gets a bare "KEY:" line.
                String logToWrite = enumDevice.toString() + ":" + getDeviceInfo(context, enumDevice) + "\n";
                writer.write(logToWrite);
            }
        } catch(IOException ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    /**
     * Get some of the device information.
     * @param context The application context.
     * @param enumDevice The field to be acquired.
     * @return The content of acquired field.
     */
    private static String getDeviceInfo(Context context, EnumDevice enumDevice) {
        try {
            switch (enumDevice) {
                case DEVICE_TYPE:
                    // The device counts as Tablet only when its screen-layout size class is at
                    // least LARGE and its physical diagonal is at least 7 inches; if either test
                    // fails, it counts as Mobile.
                    if (isTablet(context) && getDeviceMoreThan7Inch(context)) {
                        return "Tablet";
                    } else {
                        return "Mobile" ;
                    }
                case DEVICE_SYSTEM_NAME:
                    return "Android OS";
                case DEVICE_VERSION:
                    return getReadableVersion();
                case DEVICE_MANUFACTURE:
                    return android.os.Build.MANUFACTURER;
                case DEVICE_LANGUAGE:
                    return Locale.getDefault().getLanguage();
                case DEVICE_TIME_ZONE:
                    return TimeZone.getDefault().getID();
                case DEVICE_LOCAL_COUNTRY_CODE:
                    return context.getResources().getConfiguration().locale.getCountry();
                case DEVICE_CURRENT_DATE_TIME:
                    // A fixed locale keeps the numeric output the same whatever the user's locale
                    // is; the default time zone still applies.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                    return simpleDateFormat.format(new Date());
                case DEVICE_HARDWARE_MODEL:
                    return getDeviceName();
                case DEVICE_NUMBER_OF_PROCESSORS:
                    // availableProcessors reports the processors usable by the VM at this moment,
                    // and the value can change while the app runs.
                    return Runtime.getRuntime().availableProcessors() + "";
                case DEVICE_LOCALE:
                    // getISO3Country returns a three-letter code such as "USA" and throws
                    // MissingResourceException when no such code exists; the catch below turns
                    // that into an empty value.
                    return Locale.getDefault().getISO3Country();
                case DEVICE_NETWORK_TYPE:
                    return NetworkUtil.getSystemNetwork(context).toString();
                case DEVICE_TOTAL_MEMORY:
                    return getTotalMemory(context) + " MB" ;
                case DEVICE_FREE_MEMORY:
                    return getFreeMemory(context) + " MB" ;
                case DEVICE_MAC_ADDRESS:
                    // Only the interface named wlan0 is read; if it is missing or has no hardware
                    // address, the value is empty.
                    return getMACAddress("wlan0");
                case DEVICE_IP_ADDRESS_IPV4:
                    // This key yields every non-loopback IPv4 address with its prefix length,
                    // separated by commas, not a single address.
                    return getIPAddressAndMask();
                default:
                    return "";
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
        return "";
    }

    /**
     * Acquires the total device memory.
     * @param context The application context.
     * @return The device total memory.
     */
    private static long getTotalMemory(Context context) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memoryInfo);
                // totalMem is in bytes; dividing by 1024*1024 truncates to whole megabytes, e.g.
                // 3,221,225,472 bytes gives 3072.
                return memoryInfo.totalMem / (1024 * 1024);
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
        // 0 is returned both when no ActivityManager is available and when a lookup throws, so "0
        // MB" in the log means unknown.
        return 0;
    }

    /**
     * Acquires the free device memory.
     * @param context The application context.
     * @return The device free memory.
     */
    private static long getFreeMemory(Context context) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memoryInfo);
                // availMem is the memory currently available to the system, in bytes, and the same
                // truncating division to megabytes applies.
                return memoryInfo.availMem / (1024 * 1024);
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
        return 0;
    }

    /**
     * Gets the device name.
     * @return The content of the device name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model already begins with it: manufacturer "Google"
        // with model "Google Pixel" gives "Google Pixel", and model "Pixel" also gives "Google
        // Pixel"; the test is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalizes the first character of the text.
     * @param s The text to be capitalized.
     * @return The capitalized text.
     */
    private static String capitalize(String s) {
        // Null and empty input both give an empty string rather than null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is upper-cased; the rest keeps its case.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Acquires the device's mac address.
     * @param interfaceName The interface name.
     * @return The mac address.
     */
    private static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // With a null interfaceName the first interface listed matches, whatever it is.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] macBytes = intf.getHardwareAddress();
                // Returns as soon as the matching interface has no hardware address, without
                // checking later interfaces.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aB : macBytes) {
                    // Each byte becomes two uppercase hex digits followed by a colon, with
                    // negative bytes shown unsigned, e.g. 0x02, 0x00, 0xAB gives "02:00:AB:"
                    // before trimming.
                    buf.append(String.format("%02X:", aB));
                }

                // Removes the trailing colon; an empty hardware address leaves an empty string.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ignored) { }
        // Reached when no interface has the requested name or the enumeration threw.
        return "";
    }

    /**
     * Gets the MTU of device.
     * @param context The application context.
     * @param showMsg True if displaying a message, otherwise false is set.
     * @return The MTU of current device.
     */
    public static int getMtu(Context context, boolean showMsg) {
        // 1500 is kept when no interface matches or the lookup throws.
        int mtu = 1500;
        Context ctx = context.getApplicationContext();

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            // The address is stored little-endian; format it as dotted decimal
            String ipAddress = String.format("%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));

            try {
                List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

                for (NetworkInterface networkInterface : networkInterfaceList) {
                    List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
                    for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if (inetAddress.isLoopbackAddress()) {
                            continue;
                        }
                        // An IPv6 host string never equals a dotted IPv4 string, so only an
                        // interface holding the Wi-Fi IPv4 address matches; toUpperCase does not
                        // change digits and dots.
                        if (ipAddress.equals(inetAddress.getHostAddress().toUpperCase())) {
                            mtu = networkInterface.getMTU();
                            if (showMsg) {
                                LogUtil.i(context.getString(R.string.get_wifi_mtu, mtu));
                            }
                            // This break leaves only the inner address loop; the outer loop goes
                            // on, so a later interface with the same address would replace mtu.
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtil.e(ex.getMessage());
            }
        } else {
            try{
                List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

                // Without Wi-Fi, the MTU comes from the first interface in enumeration order that
                // is not virtual, not loopback, not named tun* and has any IPv4 address.
                for (NetworkInterface networkInterface : networkInterfaceList) {
                    // Skip virtual, loopback and tunnel interfaces
                    if (networkInterface.isVirtual() || networkInterface.isLoopback()) {
                        continue;
                    }

                    if (networkInterface.getName() != null && networkInterface.getName().startsWith("tun")) {
                        continue;
                    }

                    List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
                    boolean isFound = false;
                    for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            mtu = networkInterface.getMTU();
                            if (showMsg) {
                                LogUtil.i(context.getString(R.string.get_cellular_mtu, mtu));
                            }
                            isFound = true;
                            break;
                        }
                    }
                    // Returns at the first match, unlike the Wi-Fi branch, which keeps scanning.
                    if (isFound) {
                       return mtu;
                    }
                }

            } catch (Exception ex) {
                LogUtil.e(ex.getMessage());
            }
        }

        return mtu;
    }

    /**
     * Gets the device ip address.
     * @param context The application context.
     * @return The ip address of current device.
     */
    public static String getCurrentIp(Context context) {
        // Only the WIFI and MOBILE network types produce an address; any other type returns an
        // empty string.
        NetworkType networkType = NetworkUtil.getSystemNetwork(context);
        String ipAddress = "";

        if (NetworkType.WIFI.equals(networkType)) {
            ipAddress = getWifiIp(context);
        } else if (NetworkType.MOBILE.equals(networkType)) {
            ipAddress = DeviceUtil.getMobileIp();
        }

        return ipAddress;
    }

    /**
     * Gets the ip address of device which is connected to the WiFi.
     * @param context The application context.
     * @return The ip address of current device which is connected to the WiFi.
     */
    public static String getWifiIp(Context context) {
        String ipAddress = "";
        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (manager != null && manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();

                // convert to big-endian if needed
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                    ip = Integer.reverseBytes(ip);
                }

                // toByteArray returns the shortest two's-complement form, so a value whose leading
                // byte is redundant, such as 0, gives fewer than 4 bytes; getByAddress then throws
                // UnknownHostException, which is logged and leaves the result empty.
                byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

                try {
                    InetAddress inetAddress = InetAddress.getByAddress(ipByteArray);
                    String address = inetAddress.getHostAddress();
                    if (InetAddressUtils.isIPv4Address(address)) {
                        ipAddress = address;
                    }
                } catch (UnknownHostException e) {
                    LogUtil.e("getWifiIp:" + e.getMessage());
                }
            }
        }

        return ipAddress;
    }

    /**
     * Gets the IP address of the device.
     * @return The IP address.
     */
    public static String getMobileIp() {
        String ipAddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // The label lets the break leave both loops at the first non-loopback, non-link-local
            // IPv4 address in interface order; the interface type is not checked, so whichever
            // such interface comes first supplies the address.
            search:
            for (NetworkInterface intf : interfaces) {
                List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    InetAddress inetAddress = addr.getAddress();
                    // Excluding link-local addresses skips self-assigned 169.254.x.x addresses.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        String address = inetAddress.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(address)) {
                            ipAddress = address;
                            break search;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }

        return ipAddress;
    }

    /**
     * Gets the IP address and subnet mask of the device.
     * @return The IP address and subnet mask of the device.
     */
    public static String getIPAddressAndMask() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    InetAddress inetAddress = addr.getAddress();
                    if (!inetAddress.isLoopbackAddress()) {
                        String address = inetAddress.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(address)) {
                            int mask = addr.getNetworkPrefixLength();
                            stringBuilder.append(address);
                            stringBuilder.append("/");
                            stringBuilder.append(mask);
                            stringBuilder.append(",");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }

        String result = stringBuilder.toString();
        // Drops the comma left by the last entry; with no IPv4 address found the result is empty.
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Masks out the size class from screenLayout and compares it with LARGE, so both large and
     * xlarge screens qualify.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static boolean getDeviceMoreThan7Inch(Context context) {
        boolean more7Inch = false;
        try {
            float minInches = 7.0f;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Pixels divided by dpi give inches on each axis, e.g. 1600 px at 200 ydpi is 8 in and
            // 1200 px at 200 xdpi is 6 in, so the diagonal is sqrt(64+36) = 10 in, which passes
            // the 7-inch test.
            float screenHeight = dm.heightPixels / dm.ydpi;
            float screenWidth = dm.widthPixels / dm.xdpi;
            double diagonalInches = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));
            if (diagonalInches >= minInches) {
                more7Inch = true;
            }
        } catch (Exception ignored) { }

        // A caught exception leaves the result false, so a failed measurement counts as under 7
        // inches.
        return more7Inch;
    }

    public static String getReadableVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Multiplies dp by the display density and truncates the result, e.g. 10 dp at density 1.5
     * gives 15.
     */
    public static int dp2px(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * sp also applies the user's font scale, e.g. 10 sp at density 2 with font scale 1.5 gives 30.
     */
    public static int sp2px(Context context, int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * densityDpi is the display's density bucket value, e.g. 480 on an xxhdpi screen.
     */
    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
