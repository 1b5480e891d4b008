/*
 * A single static helper that starts an AlphaAnimation on a view for MUSIC_VIEW_ANIM_DURATION; the
 * caller chooses fade in or fade out through the alpha pair.
 */
package com.quamevio.dair.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * View animations for the panels of the main screen.
 */
public class AnimationHelper {
    /**
     * In milliseconds, the same for every call.
     */
    private static final long MUSIC_VIEW_ANIM_DURATION = 500;

    /**
     * Fades view from fromAlpha to toAlpha (0 to 1 fades a panel in). Only the drawing is
     * animated: the view's visibility and alpha property are left to the caller.
     */
    public static void showMusicViewAnim(View view, float fromAlpha, float toAlpha) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(MUSIC_VIEW_ANIM_DURATION);
        view.startAnimation(animation);
    }
}
