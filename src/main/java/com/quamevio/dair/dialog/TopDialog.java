/*
 * The icon resource and the message are only held by the constructor and are bound to the views in
 * onCreate, so the values passed in are the ones shown; the window is then pinned to the top edge.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.R;

/**
 * Short notice across the top of the screen: an icon and one message. It does not close itself;
 * DialogImpl dismisses it after a delay.
 */
public class TopDialog extends Dialog {

    private String msg;
    private int iconRes;

    /**
     * iconRes goes to ImageView.setImageResource, so it must be a drawable resource id; nothing
     * sets either value later, so both are fixed for the life of the dialog.
     */
    public TopDialog(Context context, String msg, int iconRes) {
        super(context, R.style.translucentDialog);
        this.msg = msg;
        this.iconRes = iconRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_top_message);

        ((ImageView) findViewById(R.id.iv_top_dialog_icon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.tv_top_dialog_msg)).setText(msg);

        // Full width at the top, only as tall as its content, so a touch below it is outside.
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
