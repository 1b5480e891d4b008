/*
 * Static helpers whose only state is the click guard's last accepted time. That time is one value
 * for the whole app, so a click accepted on one screen blocks a click on any other screen within
 * the interval. The hex helpers turn raw bytes into text. The scene helpers map a scene number to
 * its table entry at index scene minus 2, or to the custom color kept by SPEngine.
 */
package com.quamevio.dair.utils;

import android.os.SystemClock;

import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers: the fast-click guard, MD5 and hex formatting for BLE frames, and the scene table
 * of the older lamp screen. Scene 0 is the automatic color cycle, scene 1 the custom color, and
 * scenes 2 to 9 are the eight presets, each with its own color, name and video.
 */
public class Tools {
    /**
     * A touch-down closer than this to the last accepted one counts as a fast click.
     */
    private static final long FAST_CLICK_INTERVAL = 500;
    // Starts one interval back, so the very first touch is never dropped.
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    /**
     * Names of scenes 0 to 9, in scene order.
     */
    private static final String[] QING_JING_NAMES = new String[]{"渐变", "自定义", "阳光", "睡眠", "阅读",
            "清新", "月光", "浪漫", "性感", "热情"};

    /**
     * Colors of the presets, scenes 2 to 9 at index 0 to 7. All are opaque, as AromaLampData.getRGB
     * reports them, so a device color can be matched exactly.
     */
    private static final int[] QING_JING_COLORS = new int[]{0xFFFFA500, 0xFF6A5ACD, 0xFFFFF4E0,
            0xFF00CED1, 0xFF4169E1, 0xFFFF69B4, 0xFFC71585, 0xFFFF4500};

    /**
     * Videos of the presets, scenes 2 to 9 at index 0 to 7.
     */
    private static final int[] QING_JING_VIDEOS = new int[]{R.raw.scene_2, R.raw.scene_3, R.raw.scene_4,
            R.raw.scene_5, R.raw.scene_6, R.raw.scene_7, R.raw.scene_8, R.raw.scene_9};

    // 防快速点击
    public static boolean isFastClick() {
        // Uptime is a monotonic clock, so changing the wall clock neither blocks nor frees clicks.
        // Only accepted clicks move lastClickTime: taps at 0, 300 and 600 ms give false, true,
        // false, because 600 is measured from 0, not from 300.
        long time = SystemClock.uptimeMillis();
        if (time - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits.
     */
    public static String getMD5(String str) {
        try {
            // Every Java platform must provide MD5 and UTF-8, so both catches only wrap checked
            // exceptions that do not occur in practice.
            MessageDigest md = MessageDigest.getInstance("MD5");
            return formatHexString(md.digest(str.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two lower-case hex digits per byte with no separator: {0x01, (byte) 0xFE} gives "01fe".
     * Returns null for null.
     */
    public static String formatHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask stops sign extension: byte 0xFE is -2 and would print as fffffffe without
            // it.
            String hex = Integer.toHexString(b & 0xff);
            // Values below 0x10 give a single digit, so a zero is put in front.
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * One byte as unsigned lower-case hex without a leading zero: 0 gives "0", 0x05 gives "5", 0x12
     * gives "12".
     */
    public static String formatByteString(byte b) {
        return Integer.toHexString(b & 0xff);
    }

    /**
     * The preset scene (2 to 9) whose color is exactly color, or 1 (the custom color) when none is.
     */
    public static int getQingJingByColor(int color) {
        for (int i = 0; i < QING_JING_COLORS.length; i++) {
            // The match compares all 32 bits, alpha included, so a color whose alpha is not FF
            // never matches a preset. Example: 0xFFFF69B4 sits at index 5, giving scene 7.
            if (QING_JING_COLORS[i] == color) {
                return i + 2;
            }
        }
        return 1;
    }

    /**
     * Raw resource id of a preset scene's video, or 0 for scenes 0 and 1, which have none.
     */
    public static int getQingJingVideo(int qingjing) {
        if (qingjing >= 2 && qingjing <= 9) {
            return QING_JING_VIDEOS[qingjing - 2];
        }
        return 0;
    }

    /**
     * Short name of scene 0 to 9, shown as "当前属" + name + "模式".
     */
    public static String getQingJingName(int qingjing) {
        // There is no range check, so a scene outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        return QING_JING_NAMES[qingjing];
    }

    /**
     * Color of a preset scene. Scene 1 gives the saved custom color; scene 0 has no color of its
     * own and gives 0.
     */
    public static int getColor(int qingjing) {
        if (qingjing >= 2 && qingjing <= 9) {
            return QING_JING_COLORS[qingjing - 2];
        }
        if (qingjing == 1) {
            return SPEngine.getSPEngine().getZdjcolor();
        }
        return 0;
    }
}
