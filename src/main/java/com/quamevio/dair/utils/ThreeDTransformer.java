/*
 * Scales and fades ViewPager pages by their offset from the centre, so the centred page is full
 * size and opaque while its neighbours shrink toward 90% and fade toward half opacity.
 */
package com.quamevio.dair.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ThreeDTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(MIN_ALPHA);
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);

        } else if (position <= 1) {
            float scaleFactor;
            if (position < 0) {
                // Both branches give 1 - 0.1 * |position|: at ±0.5 the scale is 0.95 and alpha
                // 0.75, and at ±1 they reach 0.9 and 0.5, matching the far-page values.
                scaleFactor = 1 + (1 - MIN_SCALE) * position;
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            } else {
                scaleFactor = 1 - (1 - MIN_SCALE) * position;
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            }
            float alphaFactor = MIN_ALPHA + (1 - Math.abs(position)) * (1 - MIN_ALPHA);
            page.setAlpha(alphaFactor);
        }
    }
}
