/*
 * Builds and shows a toast in one call, short or long. The int overload reads a string resource,
 * so a plain number passed to it is looked up as an id, not printed.
 */
package com.quamevio.dair.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast with a text or a string resource.
 */
public class ToastUtil {

    public static void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
