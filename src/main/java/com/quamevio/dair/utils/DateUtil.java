/*
 * Two static formatters that split a count into fixed two-digit fields with US digits, whatever
 * the device locale.
 */
package com.quamevio.dair.utils;

import java.util.Locale;

/**
 * Formats play positions and countdowns.
 */
public class DateUtil {

    /**
     * A duration in milliseconds as minutes and seconds, "mm:ss": 185000 gives "03:05". Minutes
     * go past 59 instead of adding an hour field.
     */
    public static String duration2Time(int duration) {
        // Integer division drops leftover milliseconds: 185999 still gives 185 seconds, "03:05".
        int totalSeconds = duration / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A number of seconds as "HH:mm:ss": 10800 gives "03:00:00".
     */
    public static String getHms(int seconds) {
        int hours = seconds / 3600;
        // 3725 gives 1 hour with 125 seconds left, so 2 minutes and 5 seconds: "01:02:05".
        int minutes = seconds % 3600 / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, second);
    }
}
