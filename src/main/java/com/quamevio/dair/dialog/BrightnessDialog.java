/*
 * Holds no brightness itself: onCreate reads the starting position from SPEngine once, and each
 * user move goes straight to the OnProgressCallback given to the constructor. That callback is
 * called without a null check, so it must not be null.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.quamevio.dair.R;
import com.quamevio.dair.callBack.OnProgressCallback;
import com.quamevio.dair.data.SPEngine;

/**
 * Brightness slider from 0 to 100. It opens at the stored brightness and reports every change the
 * user makes through the callback; the caller stores and applies the value.
 */
public class BrightnessDialog extends Dialog {

    private OnProgressCallback callback;

    public BrightnessDialog(Context context, OnProgressCallback callback) {
        super(context, R.style.translucentDialog);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_brightness);

        SeekBar seekBar = findViewById(R.id.sb_brightness);
        seekBar.setMax(100);
        // The stored value is narrowed to int, and SeekBar clamps anything outside 0 to 100 to the
        // nearest end.
        seekBar.setProgress((int) SPEngine.getSPEngine().getCurrentSeekbarPoint());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves made by code, such as a later setProgress, are not reported, so only the
                // user's own changes reach the caller.
                if (fromUser) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A panel across the bottom, only as tall as its content, so a touch above it is outside.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
