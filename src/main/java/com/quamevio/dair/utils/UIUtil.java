/*
 * Static helpers with no state of their own; each reads the resources or window of the context or
 * activity passed in. The two status bar methods use different sources. One asks for the system
 * dimension, the other measures the laid-out window and falls back to the first.
 */
package com.quamevio.dair.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quamevio.dair.ui.login.LoginActivity;

/**
 * Unit conversion, screen metrics, the login shortcut and the soft keyboard.
 */
public class UIUtil {

    /**
     * dp to whole pixels, rounded to nearest.
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to nearest: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * sp to whole pixels, rounded to nearest; follows the user's font scale.
     */
    public static int sp2px(Context context, float spValue) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scaledDensity + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Height of the status bar in pixels from the system dimension "status_bar_height", or 0 when
     * the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, hence the check for a positive id.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Height of the status bar as the top of the window's visible frame. Before the window is laid
     * out this is 0, so it falls back to getStatusBarHeight.
     */
    public static int getStatusHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame starts below the status bar, so while the bar is shown its top equals
        // the bar's height.
        int statusHeight = frame.top;
        if (statusHeight == 0) {
            statusHeight = getStatusBarHeight(activity);
        }
        return statusHeight;
    }

    /**
     * Opens the login screen on top of activity, which stays open.
     */
    public static void gotoLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Focuses view (for a group, its first focusable child) and shows the soft keyboard for the
     * focused view.
     */
    public static void showSoftKeyPad(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // findFocus is used rather than view, because requestFocus on a group moves the focus to a
        // child, and the keyboard must be tied to the view that actually holds it.
        imm.showSoftInput(view.findFocus(), InputMethodManager.SHOW_IMPLICIT);
    }
}
