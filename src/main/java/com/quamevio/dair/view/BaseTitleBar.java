/*
 * Base for title bars with a left back view, a centred title and a right "more" button. The
 * constructors do nothing beyond the superclass, so a subclass must first inflate a layout holding
 * the three titlebar ids into itself and then call initBaseView. That call binds the views, wires
 * the default back action and applies the XML title attributes. The public setters return this so
 * calls can be chained, and all of them need initBaseView to have run.
 */
package com.quamevio.dair.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.utils.ResourceUtil;

public abstract class BaseTitleBar extends LinearLayout {

    private TextView tv_left;
    private TextView tv_title;
    private ImageButton ib_right_more;
    private int buttonSize = 0;

    public BaseTitleBar(Context context) {
        super(context);
    }

    public BaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public BaseTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run after the layout is inflated into this view; otherwise the lookups return null and
     * the listener and text calls below throw.
     */
    protected void initBaseView(final Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        buttonSize = ResourceUtil.getDimenPixelSize(context, R.dimen.titlebar_btn_width);
        //左侧返回
        tv_left = findViewById(R.id.titlebar_tv_left);
        ib_right_more = findViewById(R.id.titlebar_ibtn_right_more);
        //返回键默认功能：调用当前activity的onBackPressed
        tv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                }
            }
        });
        //中间标题
        tv_title = findViewById(R.id.titlebar_tv_title);

        int textSize = ResourceUtil.getDimensionNumber(context, R.dimen.titlebar_title_textsize);

        // setTextSize(int) reads the number as scaled pixels (sp), so whatever getDimensionNumber
        // returns is used as an sp count.
        tv_title.setTextSize(textSize);
        //控件属性
        if (attrs != null && attrs.getAttributeCount() > 0) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.TitleBar);
            if (typedArray != null) {
                String titleText = null;
                int cnt = typedArray.getIndexCount();
                // Only attributes actually written in the XML are visited, so an absent
                // leftVisible keeps the layout's own visibility rather than the true default
                // passed to getBoolean.
                for (int i = 0; i < cnt; ++i) {
                    int attr = typedArray.getIndex(i);
                    switch (attr) {
                        case R.styleable.TitleBar_leftVisible:// 左侧是否可见
                            boolean leftVisibile = typedArray.getBoolean(attr, true);
                            // INVISIBLE rather than GONE, so the hidden left view still takes its
                            // width in the bar.
                            tv_left.setVisibility(leftVisibile ? View.VISIBLE : View.INVISIBLE);
                            break;
                        case R.styleable.TitleBar_titleText:// 标题
                            titleText = typedArray.getString(attr);
                            break;
                        default:
                            break;
                    }
                }
                typedArray.recycle();
                // The title is applied after the loop and only if non-empty, so a missing or empty
                // titleText keeps the text from the inflated layout.
                if (!TextUtils.isEmpty(titleText)) {
                    tv_title.setText(titleText);
                }
            }
        }
    }

    /**
     * 设置中间title的值
     */
    public BaseTitleBar setTitleText(CharSequence text) {
        tv_title.setText(text);
        return this;
    }

    /**
     * 设置中间title的值
     */
    public BaseTitleBar setTitleText(int resid) {
        tv_title.setText(resid);
        return this;
    }

    /**
     * 设置中间title的字体颜色
     */
    public BaseTitleBar setTitleTextColor(int color) {
        tv_title.setTextColor(color);
        return this;
    }

    /**
     * 获取当前标题
     */
    public String getTitleText() {
        return tv_title.getText().toString();
    }

    /**
     * 通过资源设置左键图标及点击功能
     */
    public BaseTitleBar setLeftImgAndLis(int resid, OnClickListener lis) {
        // Replaces the default back listener; the drawable goes into the left compound slot at its
        // intrinsic size, and the other three slots are cleared.
        tv_left.setOnClickListener(lis);
        tv_left.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
        return this;
    }

    /**
     * 设置左键点击功能
     */
    public BaseTitleBar setLeftLis(OnClickListener lis) {
        tv_left.setOnClickListener(lis);
        return this;
    }

    /**
     * 设置右侧（最右边）按钮的功能及icon
     */
    public BaseTitleBar setRightMoreImgAndLis(int resid, OnClickListener lis) {
        // Showing the button is part of the call, so setting an icon and a listener is enough to
        // reveal it.
        ib_right_more.setImageResource(resid);
        ib_right_more.setOnClickListener(lis);
        ib_right_more.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 设置右侧（最右边）按钮的功能并显示
     */
    public BaseTitleBar setRightMoreLis(OnClickListener lis) {
        ib_right_more.setOnClickListener(lis);
        ib_right_more.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 获取标题
     */
    public TextView getTitleView() {
        return tv_title;
    }

    /**
     * 获取左边按钮
     */
    public TextView getLeftView() {
        return tv_left;
    }

    /**
     * 获取右边more视图
     */
    public ImageButton getImageMore() {
        return ib_right_more;
    }
}
