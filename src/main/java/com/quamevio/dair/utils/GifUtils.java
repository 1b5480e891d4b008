/*
 * A single helper that starts two independent Glide loads, a still image and a GIF, both tied to
 * the lifecycle of context.
 */
package com.quamevio.dair.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads an animated scene background with Glide.
 */
public class GifUtils {

    /**
     * Shows the still first frame (firstFrameUrl) in picView at once, and plays the GIF (gifUrl) in
     * gifView, which lies over picView and covers it once the GIF has loaded. A GIF is cached as its
     * source, since Glide 3 cannot cache a transformed GIF result.
     */
    public static void loadGif(Context context, String firstFrameUrl, String gifUrl, ImageView picView, ImageView gifView) {
        // RESULT caches the image as decoded and sized for picView, so a later load at the same
        // size skips decoding.
        Glide.with(context).load(firstFrameUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(picView);
        // asGif makes this load fail when gifUrl does not hold a GIF.
        Glide.with(context).load(gifUrl)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(gifView);
    }
}
