/*
 * onCreate asks MyApplication to register its Bluetooth state receiver and subscribes this
 * activity to EventBus. A tap on the image finishes when there is no adapter, calls enable() when
 * Bluetooth is off, and moves on at once when it is already on. State changes come back as map
 * events, and reaching the on state starts scanning.
 */
package com.quamevio.dair.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Asks the user to turn Bluetooth on, then opens NewScanDeviceActivity once the adapter is on.
 */
public class BluetoothOpenActivity extends BaseActivity implements
		View.OnClickListener {

	ImageView iv_open_bluetooth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.appContext.registerBluetoothStateReceiver();
		// Subscribed after super.onCreate has built the views; unsubscribed in onDestroy.
		EventBus.getDefault().register(this);
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_bluetooth_open);

		iv_open_bluetooth = $(R.id.iv_open_bluetooth);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void bindEvent() {
		iv_open_bluetooth.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			ToastUtil.showToastShort(this,
					R.string.error_bluetooth_not_supported);
			finish();
		}
		// 判断蓝牙是否开启
		else if (!mBluetoothAdapter.isEnabled()) {
			// enable() returns without waiting; the switch to on is seen through
			// onEventMainThread.
			mBluetoothAdapter.enable();
		} else {
			startActivity(new Intent(this, NewScanDeviceActivity.class));
			finish();
		}
	}
	
	/**
	 * EventBus delivers methods named onEventMainThread on the main thread; the state arrives as
	 * the string form of the adapter state int, compared here against STATE_ON.
	 */
	public void onEventMainThread(HashMap<String, String> map) {
		if (map != null) {
			String fun_id = map.get("fun_id");
			if ("bluetooth_state_change".equals(fun_id)) {
				String state = map.get("bluetooth_state");
				if(String.valueOf(BluetoothAdapter.STATE_ON).equals(state)){
					startActivity(new Intent(this, NewScanDeviceActivity.class));
					finish();
				}
			}
		}
	}
	
}
