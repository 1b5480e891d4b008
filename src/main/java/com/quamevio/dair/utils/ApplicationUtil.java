/*
 * getAppVersionName reads versionName from the PackageManager, getVersion passes it on, and
 * compareVersions decides whether a server version is newer than it.
 */
package com.quamevio.dair.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version, and the comparison used by the update check.
 */
public class ApplicationUtil {

    /**
     * versionName of this package. HttpManager sends it as a request header, where null is not
     * allowed, so a missing package gives "".
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version compared with the server's "version" field, which uses the same x.y.z form as
     * versionName.
     */
    public static String getVersion(Context context) {
        return getAppVersionName(context);
    }

    /**
     * True when version1 is newer than version2. Both are dot-separated numbers compared part by
     * part; a missing part counts as 0, so "1.2" equals "1.2.0".
     */
    public static boolean compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Parts are compared as numbers, not as text: "1.10" against "1.9" finds 1 equal, then 10
        // greater than 9, and returns true.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? parseInt(parts1[i]) : 0;
            int v2 = i < parts2.length ? parseInt(parts2[i]) : 0;
            if (v1 != v2) {
                return v1 > v2;
            }
        }
        // Equal versions return false, so only a strictly newer version counts.
        return false;
    }

    /**
     * Leading digits of part as a number; a part with none counts as 0.
     */
    private static int parseInt(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // "3-beta" gives 3 and "rc1" gives 0; a digit run beyond the int range throws
        // NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
