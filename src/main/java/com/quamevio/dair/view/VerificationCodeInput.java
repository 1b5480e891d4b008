/*
 * Builds its own six EditText children in the constructor and wires each to its neighbours by
 * index. A watcher moves the focus forward and checks for a full code, and a key listener moves it
 * back. All these callbacks share the boxes array and close over their own box's index.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Row of BOX_COUNT boxes taking one digit each. A digit moves the focus to the next box and delete
 * in an empty box goes back to the previous one. Once every box holds a digit, the listener gets
 * the code.
 */
public class VerificationCodeInput extends LinearLayout {

    private static final int BOX_COUNT = 6;

    private EditText[] boxes = new EditText[BOX_COUNT];
    private Listener listener;

    public VerificationCodeInput(Context context) {
        this(context, null);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < BOX_COUNT; i++) {
            final int index = i;
            EditText box = new EditText(context);
            // Zero width with weight 1 gives the six boxes equal shares of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, 0, margin, 0);
            box.setLayoutParams(params);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The filter keeps each box to one character, so typing into a full box is refused
            // unless its digit is selected.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying a box, by delete or by clear, stops here, so it moves no focus and
                    // reports no code.
                    if (s.length() == 0) {
                        return;
                    }
                    // The last box has no next box, so the focus stays on it.
                    if (index < BOX_COUNT - 1) {
                        boxes[index + 1].requestFocus();
                    }
                    checkComplete();
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN counts, so one press acts once. The key is consumed, so the
                    // empty box does not handle the delete itself.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && boxes[index].length() == 0 && index > 0) {
                        boxes[index - 1].setText("");
                        boxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            boxes[i] = box;
            addView(box);
        }
    }

    private void checkComplete() {
        StringBuilder sb = new StringBuilder();
        for (EditText box : boxes) {
            // Any empty box ends the check, so the listener only ever hears of a full code. Boxes
            // holding 1 to 6 in order report "123456", and changing a digit after that reports the
            // code again.
            if (box.length() == 0) {
                return;
            }
            sb.append(box.getText());
        }
        if (listener != null) {
            listener.onComplete(sb.toString());
        }
    }

    /**
     * Empties every box and puts the focus on the first.
     */
    public void clear() {
        // Each emptied box returns early in the watcher, so the focus is put on the first box
        // explicitly afterwards.
        for (int i = BOX_COUNT - 1; i >= 0; i--) {
            boxes[i].setText("");
        }
        boxes[0].requestFocus();
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onComplete(String content);
    }
}
