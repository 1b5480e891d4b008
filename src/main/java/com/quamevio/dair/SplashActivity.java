/*
 * Launch screen that first checks the device for the BLE feature and closes at once without it.
 * Otherwise it waits one second and then picks the next screen. A newer guide version in the app
 * than the stored one opens the guide. If not, a disabled adapter leads to the Bluetooth-enable
 * screen and an enabled one to the scan screen. It finishes itself on every path, so it never
 * stays on the back stack.
 */
package com.quamevio.dair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.BluetoothOpenActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.utils.ToastUtil;

public class SplashActivity extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void initData() {
		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			ToastUtil.showToastShort(this, R.string.ble_not_supported);
			finish();
		} else {
			// The what value 1 is never read by the handler, so any message runs the routing; the
			// 1000 ms delay keeps the splash visible for about a second.
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void bindEvent() {
	}

	/**
	 * Created without a Looper argument while the activity is built, so it binds to that thread's
	 * looper and handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				ToastUtil.showToastShort(SplashActivity.this,
						R.string.error_bluetooth_not_supported);
				finish();
			} else {
				// For example, an app guide version of 2 against a stored 1 opens the guide, and
				// the Bluetooth state is not checked on that path.
				if (MyApplication.appContext.guideVersion > SPEngine
						.getSPEngine().getGuideVersion()) {
					startActivity(new Intent(SplashActivity.this,
							GuideActivity.class));
				} else {
					if (!mBluetoothAdapter.isEnabled()) {
						startActivity(new Intent(SplashActivity.this,
								BluetoothOpenActivity.class));
					} else {
						startActivity(new Intent(SplashActivity.this,
								ScanDeviceActivity.class));
					}
				}
				// Reached after any of the three screens has started.
				finish();
			}
		}
	};

	// Back is ignored while the splash screen is shown
	@Override
	public void onBackPressed() {
	}
}
