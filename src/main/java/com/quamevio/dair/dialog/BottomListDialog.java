package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.quamevio.dair.R;
import com.quamevio.dair.adapter.BottomListAdapter;
import com.quamevio.dair.callBack.OnBottomListCallback;
import com.quamevio.dair.view.NoScrollViewPager;

/**
 * Dialog whose content is a pager filled by BottomListAdapter. It uses the fileListDialog style.
 */
public class BottomListDialog extends Dialog {

    private Context context;
    private OnBottomListCallback callback;

    public static NoScrollViewPager mBottomVp;

    public BottomListDialog(Context context, OnBottomListCallback callback) {
        super(context, R.style.fileListDialog);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_scroll);
        // Public and static, so it holds the pager of the dialog on screen. Other code can reach it
        // without an instance.
        mBottomVp = findViewById(R.id.bottomVp);
        BottomListAdapter adapter = new BottomListAdapter(context, this, callback);
        mBottomVp.setAdapter(adapter);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mBottomVp = findViewById(R.id.bottomVp);
    }

    // The window goes when the dialog is dismissed or its activity is destroyed; the static then
    // lets go of the pager, and with it this dialog and its activity.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBottomVp == findViewById(R.id.bottomVp)) {
            mBottomVp = null;
        }
    }

}
