/*
 * A title bar built on BaseTitleBar that adds a text view on the right; every constructor runs
 * init, and the setters that return this can be chained.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.R;

public class TextTitleBar extends BaseTitleBar {
    private TextView  tv_right ;

    public TextTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TextTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextTitleBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        setBackgroundResource(R.color.proBackground);
        // Inflating with attach set to true puts the layout's children under this bar before
        // initBaseView runs and before findViewById looks up the right text view.
        LayoutInflater.from(context).inflate(R.layout.title_bar_text, this, true);
        initBaseView(context, attrs);
        tv_right = findViewById(R.id.titlebar_tv_right);
    }

    public TextTitleBar setRightVisible(boolean show) {
        tv_right.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    /**
     * Both setRightTextAndLis forms also make the text visible, while setRightText leaves its
     * visibility unchanged.
     */
    public TextTitleBar setRightTextAndLis(int resid, View.OnClickListener lis) {
        tv_right.setText(resid);
        tv_right.setOnClickListener(lis);
        tv_right.setVisibility(VISIBLE);
        return this;
    }

    public TextTitleBar setRightTextAndLis(CharSequence cs, View.OnClickListener lis) {
        tv_right.setText(cs);
        tv_right.setOnClickListener(lis);
        tv_right.setVisibility(VISIBLE);
        return this;
    }

    public void setRightText(int res) {
        tv_right.setText(res);
    }

    public void setRightText(CharSequence cs) {
        tv_right.setText(cs);
    }
    public TextTitleBar setRightTextColor(int color) {
        tv_right.setTextColor(color);
        return this ;
    }

    public TextView getTv_right() {
        return tv_right;
    }
}
