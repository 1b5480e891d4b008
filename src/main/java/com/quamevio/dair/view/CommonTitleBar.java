/*
 * Concrete title bar that paints its background, inflates the common title layout into itself and
 * then runs the base setup, adding a second right-hand image button. All three constructors route
 * through init, so the extra button is bound whichever way the view is created.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.quamevio.dair.R;

public class CommonTitleBar extends BaseTitleBar {

    private ImageButton ib_right;

    public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CommonTitleBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        setBackgroundResource(R.color.proBackground);
        // Inflation must come before initBaseView and the ib_right lookup, since both find their
        // views among the children attached here.
        LayoutInflater.from(context).inflate(R.layout.title_bar_common, this, true);
        initBaseView(context, attrs);
        ib_right = findViewById(R.id.titlebar_ibtn_right);
    }

    /**
     * 设置右侧按钮是否显示
     */
    public CommonTitleBar setRightVisible(boolean visible) {
        // Hiding uses GONE, so the button gives up its space, unlike the INVISIBLE used for the
        // left view.
        ib_right.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    /**
     * 设置右侧按钮的功能及icon图标
     */
    public CommonTitleBar setRightImgAndLis(int resid, View.OnClickListener lis) {
        ib_right.setImageResource(resid);
        ib_right.setOnClickListener(lis);
        ib_right.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 设置右侧按钮的功能并显示
     */
    public CommonTitleBar setRightLis(View.OnClickListener l) {
        ib_right.setOnClickListener(l);
        ib_right.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 获取右侧按钮
     */
    public ImageButton getIb_right() {
        return ib_right;
    }
}
