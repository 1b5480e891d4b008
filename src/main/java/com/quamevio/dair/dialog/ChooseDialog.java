/*
 * Shows a message with a left and a right button. The caller sets the title, message, button
 * texts, listeners, gravity and outside-touch cancelling, and onCreate reads those fields once to
 * build the views, so setter calls made after the first show do not change the views. Each button
 * dismisses the dialog before it runs its listener, and a button with no listener just closes it.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamevio.dair.R;

public class ChooseDialog extends Dialog {

    String title;
    CharSequence message;
    String leftBtnText;
    String rightBtnText;
    View.OnClickListener leftBtnListener;
    View.OnClickListener rightBtnListener;
    private boolean canceledOnTouchOutside;

    /**
     * Applied to the message text only; it stays CENTER unless setGravity is called before the
     * first show.
     */
    int gravity = Gravity.CENTER;

    public ChooseDialog(Context context, CharSequence message, String title) {
        super(context, R.style.translucentDialog);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose);

        // With a null or empty title, both the title text and its divider line are hidden.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        } else {
            findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
            findViewById(R.id.dialog_title_line).setVisibility(View.GONE);
        }

        TextView content = findViewById(R.id.tv_dialog_content);
        content.setText(message);
        content.setGravity(gravity);

        Button left = findViewById(R.id.btn_choose_left);
        if (!TextUtils.isEmpty(leftBtnText)) {
            left.setText(leftBtnText);
        }
        left.setOnClickListener(leftBtnListener);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (leftBtnListener != null) {
                    leftBtnListener.onClick(v);
                }
            }
        });

        Button right = findViewById(R.id.btn_choose_right);
        if (!TextUtils.isEmpty(rightBtnText)) {
            right.setText(rightBtnText);
        }
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (rightBtnListener != null) {
                    rightBtnListener.onClick(v);
                }
            }
        });


        // Returns false so the touch is not consumed; the dialog closes only when
        // setCanceledOnTouchOutside(true) was called.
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
     * Null or empty text keeps the label from the layout; a null listener means the button only
     * closes the dialog.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        leftBtnText = text;
        leftBtnListener = listener;
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        rightBtnText = text;
        rightBtnListener = listener;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Only stores the flag read by the outside touch listener and does not pass it to the base
     * Dialog, so the flag stays false unless this is called.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }
}
