/*
 * One pure function that dims an ARGB color channel by channel.
 */
package com.quamevio.dair.utils;

/**
 * Color arithmetic for the lamp's brightness setting.
 */
public class ColorUtils {

    /**
     * Scales the brightness of color by factor (0 to 1, the brightness percentage / 100): each of
     * red, green and blue is multiplied by factor and rounded, and alpha is kept. A factor of 1
     * returns the color unchanged, 0 gives black with the same alpha.
     */
    public static int changeLight(int color, double factor) {
        int alpha = (color >>> 24) & 0xff;
        // 0xFF80C0FF at 0.5: red 128 gives 64, green 192 gives 96, and blue 255 gives 127.5,
        // rounded to 128, so the result is 0xFF406080.
        int red = (int) Math.round(((color >> 16) & 0xff) * factor);
        int green = (int) Math.round(((color >> 8) & 0xff) * factor);
        int blue = (int) Math.round((color & 0xff) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
