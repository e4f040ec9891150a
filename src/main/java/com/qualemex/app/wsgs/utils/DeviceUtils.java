/*
 * Static helpers that read device, network and app details, falling back to an empty string when a
 * value is missing or a lookup throws. The only state is the cached open UDID. getOpenUDID loads
 * it from the preference file or creates it once, and initStaticInfo just triggers that at
 * startup.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备与应用信息；取不到时返回 ""，从不抛出异常。
 */
public class DeviceUtils {
    private static final String KEY_OPEN_UDID = "openudid";
    private static String sOpenUDID;

    /**
     * 启动时准备设备标识（首次生成后保存在偏好文件中）。
     */
    public static void initStaticInfo(Context context) {
        getOpenUDID(context);
    }

    /**
     * 本机 IP；useIPv4 为 false 时取 IPv6 地址。
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are scanned in enumeration order and the first non-loopback
            // match wins, so with several networks the result depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String ip = addr.getHostAddress();
                    // A colon marks IPv6. For fe80::1%wlan0, the zone suffix after % is cut to
                    // give fe80::1; dotted IPv4 text has no colon.
                    boolean isIPv4 = ip.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return ip;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = ip.indexOf('%');
                        return zone < 0 ? ip : ip.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 本应用在此设备上的唯一标识，首次调用时随机生成并保存。
     */
    public static synchronized String getOpenUDID(Context context) {
        try {
            // synchronized keeps two concurrent first calls from generating different ids. The
            // static cache avoids rereading preferences after the first call.
            if (Utils.isNullOrEmpty(sOpenUDID)) {
                sOpenUDID = SharedPUtils.getString(context, KEY_OPEN_UDID, "");
                if (Utils.isNullOrEmpty(sOpenUDID)) {
                    // A random UUID without dashes (32 hex characters) is stored under openudid,
                    // so it survives restarts.
                    sOpenUDID = UUID.randomUUID().toString().replace("-", "");
                    SharedPUtils.putString(context, KEY_OPEN_UDID, sOpenUDID);
                }
            }
            return sOpenUDID;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return nonNull(Build.MODEL);
    }

    public static String getDeviceVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    /**
     * 网卡 MAC 地址（AA:BB:...）；interfaceName 为 null 时取第一个有硬件地址的网卡。
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names are matched ignoring case; a null name accepts every interface.
                if (interfaceName != null && !interfaceName.equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking with 0xff stops bytes above 127 from printing sign-extended; byte -1
                    // becomes FF.
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * versionName。
     */
    public static String getAppVersion(Context context) {
        try {
            return nonNull(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppPkgName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiSSID(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // The application context keeps the service from being tied to an activity. The SSID's
            // surrounding quotes are removed, so a quoted home becomes home.
            return nonNull(wm.getConnectionInfo().getSSID()).replace("\"", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * IMEI。
     */
    public static String getLocalDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, such as a missing permission, yields an empty string.
            return nonNull(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
