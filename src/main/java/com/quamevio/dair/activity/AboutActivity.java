/*
 * Shows the app's version name, read through ApplicationUtil, on the about screen; no events are
 * bound.
 */
package com.quamevio.dair.activity;

import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.utils.ApplicationUtil;

public class AboutActivity extends BaseActivity {

    private TextView tv_version;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_about);

        tv_version =$(R.id.tv_version);
    }

    @Override
    protected void initData() {
        tv_version.setText(ApplicationUtil.getAppVersionName(this));

    }

    @Override
    protected void bindEvent() {

    }

}
