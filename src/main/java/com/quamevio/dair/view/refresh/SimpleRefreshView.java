/*
 * Builds the pull-down header as a centered row 50 dp tall, with a small hidden spinner followed
 * by a text line. The refresh layout calls the three IHeaderWrapper state methods as the pull goes
 * on. Each one resets both the spinner and the text, so no earlier state leaks into the next. Only
 * release makes the spinner visible.
 */
package com.quamevio.dair.view.refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dengzq.simplerefreshlayout.IHeaderWrapper;

/**
 * 下拉刷新头部: one line of text that follows the pull, with a spinner while refreshing.
 */
public class SimpleRefreshView extends LinearLayout implements IHeaderWrapper {
    private ProgressBar mProgressBar;
    private TextView mTextView;

    public SimpleRefreshView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));

        // Started GONE, so while idle or pulling the spinner takes no space and the text sits
        // centered by itself.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        // The sizes are in dp: at density 2.0 the spinner is 40 px square and the gap before the
        // text is 16 px, with fractions dropped by the cast.
        LayoutParams progressParams = new LayoutParams((int) (20 * density), (int) (20 * density));
        progressParams.rightMargin = (int) (8 * density);
        addView(mProgressBar, progressParams);

        mTextView = new TextView(context);
        mTextView.setTextColor(Color.parseColor("#999999"));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTextView.setText("下拉刷新");
        addView(mTextView);
    }

    @Override
    public View getHeaderView() {
        return this;
    }

    @Override
    public void pullDown() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText("下拉刷新");
    }

    @Override
    public void pullDownReleasable() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText("松开立即刷新");
    }

    @Override
    public void pullDownRelease() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setText("正在刷新...");
    }
}
