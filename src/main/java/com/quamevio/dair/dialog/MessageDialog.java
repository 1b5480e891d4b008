/*
 * Shows a title and message with a single close button. Every way it closes goes through dismiss,
 * so an OnDismissListener such as the one in DialogImpl hears each close, whether it comes from
 * the button, the outside area or the back key.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.R;

public class MessageDialog extends Dialog {

    private CharSequence title;
    /**
     * Held as a CharSequence, so the message can carry styled text.
     */
    private CharSequence message;
    private boolean canceledOnTouchOutside;

    public MessageDialog(Context context, CharSequence msg, String title) {
        super(context, R.style.translucentDialog);
        message = msg;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);

        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
            findViewById(R.id.dialog_title_line).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tv_dialog_content)).setText(message);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();//点击X要消失
            }
        });

        // The touch is not consumed; it closes the dialog only if the flag is set.
        findViewById(R.id.linear_outside).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canceledOnTouchOutside) {
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Stores the flag for the outside touch listener only; it starts as false.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
       canceledOnTouchOutside=cancel;
    }

}
