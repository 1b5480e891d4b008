/*
 * Builds the pull-up footer as a full-width row 50 dp tall, holding a small spinner that starts
 * hidden and then a text line, both centered. The refresh layout drives it through the three
 * IFooterWrapper state methods. Each of them sets both the spinner's visibility and the text, so
 * the view matches whichever state was called last. Only release shows the spinner.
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

import com.dengzq.simplerefreshlayout.IFooterWrapper;

/**
 * 上拉加载底部: one line of text that follows the pull, with a spinner while loading.
 */
public class SimpleLoadView extends LinearLayout implements IFooterWrapper {
    private ProgressBar mProgressBar;
    private TextView mTextView;

    public SimpleLoadView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));

        // The small-spinner style attribute gives the platform's small progress wheel; GONE keeps
        // it from taking room, so the text stays centered alone.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        // The same density turns dp into px: at 3.0 the spinner is 60 px square, with a 24 px gap
        // before the text.
        LayoutParams progressParams = new LayoutParams((int) (20 * density), (int) (20 * density));
        progressParams.rightMargin = (int) (8 * density);
        addView(mProgressBar, progressParams);

        mTextView = new TextView(context);
        mTextView.setTextColor(Color.parseColor("#999999"));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTextView.setText("上拉加载更多");
        addView(mTextView);
    }

    @Override
    public View getFooterView() {
        return this;
    }

    @Override
    public void pullUp() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText("上拉加载更多");
    }

    @Override
    public void pullUpReleasable() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText("松开加载更多");
    }

    @Override
    public void pullUpRelease() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setText("正在加载...");
    }
}
