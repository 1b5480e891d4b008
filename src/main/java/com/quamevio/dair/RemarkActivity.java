/*
 * Lets the user edit the remark (display name) for the current device, stored in SPEngine under
 * the device address held on the application object. The field starts with the saved remark, or
 * with the device name when none is saved. The title-bar Save button stays disabled until the text
 * is non-empty and differs from that starting value. Clicking it stores the text, shows a toast
 * and closes the screen.
 */
package com.quamevio.dair;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.view.EditTextWithDel;
import com.quamevio.dair.view.TextTitleBar;

public class RemarkActivity extends BaseActivity{
	TextTitleBar titlebar;
	TextView tvRight;
	EditTextWithDel editTextWithDel;
	String mSrcRemark,mDeviceAddress,mName;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_remark);
		titlebar = $(R.id.titlebar);
		tvRight = titlebar.getTv_right();
		editTextWithDel = $(R.id.et_remark);
	}

	@Override
	protected void initData() {
		mDeviceAddress = MyApplication.appContext.mDeviceAddress;
		// An empty result means no remark has been saved for this address yet, so the device name
		// is shown instead.
		mSrcRemark = SPEngine.getSPEngine().getValue(mDeviceAddress);
		if (TextUtils.isEmpty(mSrcRemark)) {
			editTextWithDel.setText(MyApplication.appContext.mDeviceName);
		}else {
			editTextWithDel.setText(mSrcRemark);
		}
		tvRight.setText("保存");
		tvRight.setVisibility(View.VISIBLE);
		// Save starts disabled; only afterTextChanged enables it, once the text diverges from the
		// value shown at start.
		tvRight.setEnabled(false);
	}

	@Override
	protected void bindEvent() {
		tvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mName holds the latest text captured by the watcher, and the button can only be
				// enabled while that text is non-empty.
				SPEngine.getSPEngine().setKeyValue(mDeviceAddress, mName);
				ToastUtil.showToastLong(RemarkActivity.this, "修改成功!");
				RemarkActivity.this.finish();
			}
		});
		editTextWithDel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mName = s.toString();
				// Compares against whatever was shown at start. For example, with saved remark
				// "Lamp", retyping "Lamp" keeps Save disabled and "Lamp2" enables it.
				if (TextUtils.isEmpty(mSrcRemark)) {
					if (!TextUtils.isEmpty(mName) && !mName.equals(MyApplication.appContext.mDeviceName)) {
						tvRight.setEnabled(true);
					}else {
						tvRight.setEnabled(false);
					}
				}else {
					if (!TextUtils.isEmpty(mName) && !mName.equals(mSrcRemark)) {
						tvRight.setEnabled(true);
					} else {
						tvRight.setEnabled(false);
					}
				}
			}
		});
	}
}
