/*
 * Single callback carrying the float value a dialog reports.
 */
package com.quamevio.dair.callBack;

/**
 * Progress chosen in a dialog.
 */
public interface OnProgressCallback {
    void onProgress(float progress);
}
