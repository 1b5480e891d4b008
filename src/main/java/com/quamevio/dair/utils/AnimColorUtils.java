/*
 * Blends two ARGB colors channel by channel, for animation progress from 0 to 1. The constructor
 * splits each color into a ColorMember holding alpha, red, green and blue. getColorByValue
 * interpolates each channel and packs the result with Color.argb. The static changeAlpha keeps a
 * color's RGB and swaps in a new alpha.
 */
package com.quamevio.dair.utils;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public class AnimColorUtils {

    /**
     * Start and end colors, already split into 0–255 channel values. The constructor fills both,
     * so getColorByValue can read them without null checks unless a setter stores null.
     */
    private ColorMember mStartColor;
    private ColorMember mEndColor;

    public ColorMember getStartColor() {
        return mStartColor;
    }

    public void setStartColor(ColorMember startColor) {
        mStartColor = startColor;
    }

    public ColorMember getEndColor() {
        return mEndColor;
    }

    public void setEndColor(ColorMember endColor) {
        mEndColor = endColor;
    }

    public AnimColorUtils(int startColor, int endColor) {
        mStartColor = getColorMember(startColor);
        mEndColor = getColorMember(endColor);
    }

    /**
     * Progress below 0 returns the start color and above 1 returns the end color. Both ends count
     * as inside, so 0 gives exactly the start color and 1 the end color.
     */
    public int getColorByValue(float changeValue) {
        int color;
        if (changeValue < 0) {
            color = getColor(mStartColor);
        } else if (changeValue > 1) {
            color = getColor(mEndColor);
        } else {
            // Each channel is start + (end - start) * t, plus 0.5 and then truncated. For red
            // going 0→255 at t = 0.5: 127.5 + 0.5 = 128.0, so red is 128. Going 255→0 at t = 0.5:
            // -127.5 + 0.5 = -127, so red is 255 - 127 = 128.
            int alpha = mStartColor.alpha + (int) (((mEndColor.alpha - mStartColor.alpha) * changeValue) + 0.5f);
            int red = mStartColor.red + (int) (((mEndColor.red - mStartColor.red) * changeValue) + 0.5f);
            int green = mStartColor.green + (int) (((mEndColor.green - mStartColor.green) * changeValue) + 0.5f);
            int blue = mStartColor.blue + (int) (((mEndColor.blue - mStartColor.blue) * changeValue) + 0.5f);
            color = getColor(alpha, red, green, blue);
        }
        return color;
    }

    /**
     * Only the alpha byte changes. For example, opaque red with alpha 128 becomes half-transparent
     * red.
     */
    public static int changeAlpha(@ColorInt int color, int alpha) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * A non-static inner holder, so each instance belongs to one AnimColorUtils.
     */
    private class ColorMember {
        int alpha;
        int red;
        int green;
        int blue;
    }

    /**
     * Splits a packed color int into its four channels with the android.graphics.Color accessors.
     */
    private ColorMember getColorMember(@ColorInt int color) {
        ColorMember colorMember = new ColorMember();
        colorMember.alpha = Color.alpha(color);
        colorMember.red = Color.red(color);
        colorMember.green = Color.green(color);
        colorMember.blue = Color.blue(color);
        return colorMember;
    }

    /**
     * Public packing helper. getColorByValue uses it to build the blended color.
     */
    public int getColor(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }

    private int getColor(ColorMember colorMember) {
        return Color.argb(colorMember.alpha, colorMember.red, colorMember.green, colorMember.blue);
    }


}
