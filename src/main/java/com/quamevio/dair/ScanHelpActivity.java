/*
 * Shows help after a failed device search. The scan button returns RESULT_OK to the caller, which
 * ScanDeviceActivity treats as a request to scan again. The feedback button opens WebActivity on a
 * feedback page, and the cancel icon closes the screen.
 */
package com.quamevio.dair;

import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.WebActivity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ScanHelpActivity extends BaseActivity implements View.OnClickListener {
	Button btn_scan, btn_feedback;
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
		// Views are matched by reference against the fields found in initView.
		if (v == btn_scan) {
			setResult(RESULT_OK);
			this.finish();
		} else if (v == btn_feedback) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_TITLE, "意见反馈");
			intent.setData(Uri.parse("http://app.example/index.php/Web/opinion"));
			this.startActivity(intent);
		} else if (v == iv_cancel) {
			// Finishing without setResult returns RESULT_CANCELED, so the caller does not start a
			// new scan.
			this.finish();
		}
	}

}
