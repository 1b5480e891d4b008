/*
 * Reports connectivity through ConnectivityManager and turns Wi-Fi on or off through WifiManager.
 * getNetworkType folds the active network into the constants below, and getMobileNetType maps
 * mobile subtypes to 2G, 3G or 4G. Exceptions are caught inside each method and become a default
 * return value.
 */
package com.quamevio.dair.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.quamevio.dair.MyApplication;

public class NetworkUtil {
    /**
     * Codes returned by getNetworkType. -1 means no connected network, or that an exception
     * occurred.
     */
    public final static int NETWORK_TYPE_UNKNOWN = 0;
    public final static int NETWORK_TYPE_WIFI = 1;
    public final static int NETWORK_TYPE_2_G = 2;
    public final static int NETWORK_TYPE_3_G = 3;
    public final static int NETWORK_TYPE_4_G = 4;
    public final static int NETWORK_TYPE_UNCONNECT = -1;

    /**
     * Uses the application context, not a parameter. It returns false when there is no active
     * network, when the network is not connected, or on any exception.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) MyApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true whenever a WifiManager is obtained, even if Wi-Fi was already off, and ignores
     * what setWifiEnabled returns. It returns false for a null context or on an exception.
     */
    public static boolean disableWifi(Context context) {
        boolean ret = false;
        if (context != null) {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    if (wifi.isWifiEnabled()) {
                        wifi.setWifiEnabled(false);
                    }

                    ret = true;
                }
            } catch (Exception ex) {

            }

        }
        return ret;
    }

    /**
     * The mirror of disableWifi, with the same return rules.
     */
    public static boolean enableWifi(Context context) {
        boolean ret = false;
        if (context != null) {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    if (!wifi.isWifiEnabled()) {
                        wifi.setWifiEnabled(true);
                    }

                    ret = true;
                }
            } catch (Exception ex) {

            }

        }
        return ret;
    }

    /**
     * 获取网络类型: 1-wifi网络
     */
    public static int getNetworkType(Context context) {
        // WIFI is the default, so a Wi-Fi network returns it unchanged.
        int netType = NETWORK_TYPE_WIFI;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return NETWORK_TYPE_UNCONNECT;
            }
            int nType = networkInfo.getType();
            // Ethernet is also reported as NETWORK_TYPE_WIFI.
            if (nType == ConnectivityManager.TYPE_WIFI
                    || nType == ConnectivityManager.TYPE_ETHERNET) {
                if (nType == ConnectivityManager.TYPE_ETHERNET) {
                    return NETWORK_TYPE_WIFI;
                }
                return netType;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile networks are graded by subtype. Any other connected type, such as
                // Bluetooth tethering, gives NETWORK_TYPE_UNKNOWN.
                netType = getMobileNetType(networkInfo.getSubtype());
            } else {
                netType = NETWORK_TYPE_UNKNOWN;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            netType = NETWORK_TYPE_UNCONNECT;
        }
        return netType;
    }

    /**
     * For example, EDGE gives 2, HSPAP gives 3 and LTE gives 4. Any subtype not listed, such as
     * TelephonyManager.NETWORK_TYPE_UNKNOWN, gives 0.
     */
    public static int getMobileNetType(int subType) {
        int netType = NETWORK_TYPE_UNKNOWN;
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netType = NETWORK_TYPE_2_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netType = NETWORK_TYPE_3_G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netType = NETWORK_TYPE_4_G;
                break;
        }
        return netType;
    }


}
