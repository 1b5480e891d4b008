/*
 * Shows one fixed, centered grey line, 没有更多了, as the refresh layout's bottom view and returns
 * itself as that view; it has no states to change.
 */
package com.quamevio.dair.view.refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dengzq.simplerefreshlayout.IBottomWrapper;

/**
 * 没有更多数据时的底部提示
 */
public class SimpleBottomView extends TextView implements IBottomWrapper {

    public SimpleBottomView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 50 is in dp and is multiplied by density, so at density 2.0 the row is 100 px; the cast
        // drops any fraction.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#999999"));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setText("没有更多了");
    }

    @Override
    public View getBottomView() {
        return this;
    }
}
