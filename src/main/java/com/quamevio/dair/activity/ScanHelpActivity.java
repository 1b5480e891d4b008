/*
 * Help screen with three actions: scanning again opens the device scan screen, feedback opens the
 * web screen with a feedback page and title, and the cancel icon closes this screen. One click
 * handler serves all three views and tells them apart by reference.
 */
package com.quamevio.dair.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quamevio.dair.R;

/**
 * Description:     附近设备页面未找到设备时的提示页面
 */

public class ScanHelpActivity extends BaseActivity implements View.OnClickListener{

    Button btn_scan;
    Button btn_feedback;
    ImageView iv_cancel;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_scan_help);
        btn_scan = $(R.id.btn_scan);
        btn_feedback = $(R.id.btn_feedback);
        iv_cancel = $(R.id.iv_cancel);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindEvent() {
        btn_scan.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == btn_scan){
            Intent intent = new Intent();
            // Scanning again opens a new screen on top, leaving this help screen in the back
            // stack.
            intent.setClass(this,NewScanDeviceActivity.class);
            startActivity(intent);
        } else if( v == btn_feedback){
            Intent intent = new Intent(ScanHelpActivity.this,WebActivity.class);
            intent.putExtra(WebActivity.EXTRA_TITLE,"意见反馈");
            intent.setData(Uri.parse("http://feedback.example/index.php/Web/opinion"));
            startActivity(intent);
        } else if (v == iv_cancel){
            finish();
        }
    }
}
