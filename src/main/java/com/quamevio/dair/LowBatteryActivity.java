/*
 * Shows the low-battery notice layout and closes the screen when its text view is tapped; it loads
 * no data.
 */
package com.quamevio.dair;

import android.view.View;

import com.quamevio.dair.activity.BaseActivity;

/**
 * Tells the user that the device's battery is low; a tap closes it.
 */
public class LowBatteryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_low_battery);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindEvent() {
        View tv_low_battery = $(R.id.tv_low_battery);
        tv_low_battery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only tv_low_battery has this listener, so any call here closes the notice.
        finish();
    }
}
