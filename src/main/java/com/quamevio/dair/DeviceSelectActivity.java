/*
 * Lists Bluetooth LE lamps, rescans for them on request and connects to the one the user taps by
 * starting BluetoothLeService with its address and name. One Handler runs two timers: a connect
 * timeout that stops the service if MyApplication.appContext.mConnected is still false, and a scan
 * period whose end pushes the collected devices into DeviceAdapter. GattUpdateReceiver reacts to
 * the service's broadcasts: the first data-read after a tap closes the tracked activities and
 * opens MainActivity, while a disconnect stops the service and clears the connecting state. The
 * tap, the timeout and the receiver share mBluetoothDevice, mConnecting and
 * hasProcess_ACTION_DATA_READ.
 */
package com.quamevio.dair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.adapter.DeviceAdapter;
import com.quamevio.dair.entity.DeviceEntity;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.view.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends BaseActivity {

	/**
	 * Set in onCreate and used for getRemoteDevice and for starting and stopping scans; the
	 * refresh button checks a separate local adapter before scanning.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	ProgressBar pb_refresh;

	CommonTitleBar titleBar;

	// ListvIew
	View view_head_divider;
	ListView listview;

	// 搜索超时时间
	private static final long SCAN_PERIOD = 10 * 1000;
	// 链接超时时间
	private static final long CONNECT_PERIOD = 12 * 1000;

	/**
	 * What codes for mHandler: the connect timeout is queued on each tap, and the stop-scan
	 * message is queued when a scan starts.
	 */
	private final int MSG_CONNECT_OUTTIME = 1;
	private final int MSG_STOP_SCAN = 2;

	/**
	 * Device from the latest tap; the receiver needs it for MainActivity's extras and ignores
	 * data-read broadcasts while it is null.
	 */
	private BluetoothDevice mBluetoothDevice;

	DeviceAdapter adapter;

	/**
	 * True from a tap until timeout or disconnect; it only decides whether a disconnect shows the
	 * failure toast.
	 */
	boolean mConnecting;
	/**
	 * Guards scanLeDevice so a second start is ignored while scanning and a stop is a no-op when
	 * idle.
	 */
	boolean mScanning;

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate runs initView, initData and bindEvent here, so the views, adapter
		// and mHandler exist before the receiver can fire.
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");
		intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");

		mGattUpdateReceiver = new GattUpdateReceiver();
		// Stays registered until onDestroy or until the first handled data-read; the field is
		// nulled after unregistering so it is never unregistered twice.
		registerReceiver(mGattUpdateReceiver, intentFilter);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
		if (!MyApplication.appContext.mConnected) {
			setResult(RESULT_OK);
		}

		// Ends a scan still running; does nothing when mScanning is false.
		scanLeDevice(false);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_device_select);
		listview = $(R.id.listview);
		titleBar = $(R.id.titlebar);
		pb_refresh = $(R.id.pb_refresh);
		view_head_divider = $(R.id.view_head_divider);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initData() {
		// The extra may be absent: a null list gives the adapter null rows and hides the divider.
		ArrayList<BluetoothDevice> list = (ArrayList<BluetoothDevice>) getIntent()
				.getSerializableExtra("com.quamevio.aromalamp.EXTRA_DEVICE_LIST");
		adapter = new DeviceAdapter(this, toDeviceEntities(list));
		if (list != null && list.size() > 0) {
			view_head_divider.setVisibility(View.VISIBLE);
		} else {
			view_head_divider.setVisibility(View.GONE);
		}
		listview.setAdapter(adapter);

		// The no-argument Handler binds to the looper of the calling thread, here the main thread,
		// since initData runs from onCreate.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The timeout acts only if the connection has not come up by then; once connected
				// the message is ignored.
				if (msg.what == MSG_CONNECT_OUTTIME
						&& !MyApplication.appContext.mConnected) {
					LogUtil.writeDebug("连接超时2");
					stopService(new Intent(DeviceSelectActivity.this,
							BluetoothLeService.class));
					ToastUtil.showToastShort(DeviceSelectActivity.this, "连接超时");
					dismissProgressDialog();
					mConnecting = false;
				} else if (MSG_STOP_SCAN == msg.what) {
					scanLeDevice(false);
				}
			}
		};
	}

	@Override
	protected void bindEvent() {

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showProgressDialog(getString(R.string.waitting));
				// Each tap clears hasProcess_ACTION_DATA_READ so the next data-read broadcast is
				// acted on, and queues a 12 s timeout that the receiver cancels on data-read or
				// disconnect.
				mConnecting = true;
				mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(adapter.getItem(position).deviceAddress);
				hasProcess_ACTION_DATA_READ = false;
				Intent intent = new Intent(DeviceSelectActivity.this,
						BluetoothLeService.class);
				intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS",
						mBluetoothDevice.getAddress());
				intent.putExtra("com.quamevio.aromalamp.EXTRA_NAME",
						mBluetoothDevice.getName());
				startService(intent);
				mHandler.sendEmptyMessageDelayed(MSG_CONNECT_OUTTIME,
						CONNECT_PERIOD);
			}
		});

		// 返回按钮监听
		titleBar.setLeftLis(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back in the title bar matches onBackPressed: RESULT_OK, then finish.
				setResult(RESULT_OK);
				finish();
			}
		});

		// 刷新按钮事件
		titleBar.setRightImgAndLis(R.drawable.icon_refresh,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 判断蓝牙模块有无打开
						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
						// Checks availability on a fresh adapter: a missing or disabled one shows
						// a toast and starts no scan.
						BluetoothAdapter mBluetoothAdapter = bluetoothManager
								.getAdapter();

						// 判断蓝牙是否开启
						if (mBluetoothAdapter == null
								|| !mBluetoothAdapter.isEnabled()) {
							ToastUtil.showToastShort(DeviceSelectActivity.this,
									"请开启蓝牙");
							return;
						}
						// 搜索设备
						scanLeDevice(true);
					}
				});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Keeps devices with no name, or whose lower-cased name starts with dplus, dair or
			// d.air; for example "DAir-01" becomes "dair-01" and is kept, "Phone" is dropped.
			String name = device.getName();
			LogUtil.writeDebug("onLeScan getName:" + name + ",getAddress:"
					+ device.getAddress());

			if (TextUtils.isEmpty(name)
					|| (name != null && (name.toLowerCase().startsWith("dplus")
							|| name.toLowerCase().startsWith("dair") || name
							.toLowerCase().startsWith("d.air")))) {

				if (bluetoothDeviceList == null) {
					bluetoothDeviceList = new ArrayList<BluetoothDevice>();
				}
				// Duplicates are skipped by BluetoothDevice.equals; results are only collected
				// here and reach the list when the scan stops.
				if (!bluetoothDeviceList.contains(device)) {
					bluetoothDeviceList.add(device);
				}

			}

		}

	};

	/**
	 * Starting clears old results, schedules the stop after SCAN_PERIOD and shows the spinner;
	 * stopping publishes what was found.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			if (!mScanning) {
				if (bluetoothDeviceList != null
						&& bluetoothDeviceList.size() > 0) {
					bluetoothDeviceList.clear();
				}

				mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD);

				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				pb_refresh.setVisibility(View.VISIBLE);
			}
		} else {
			if (mScanning) {
				mScanning = false;
				pb_refresh.setVisibility(View.GONE);
				// Dropping the pending stop message keeps a stale one from cutting short a scan
				// started after a manual stop.
				mHandler.removeMessages(MSG_STOP_SCAN);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// When the activity is finishing, as from onDestroy, the scan stops but the list
				// and toast are skipped.
				if (!isFinishing()) {
					if (bluetoothDeviceList != null
							&& bluetoothDeviceList.size() > 0) {
						view_head_divider.setVisibility(View.VISIBLE);
						adapter.setList(toDeviceEntities(bluetoothDeviceList));
					} else {
						view_head_divider.setVisibility(View.GONE);
						adapter.setList(null);
					}
					ToastUtil.showToastLong(this, "已刷新成功");
				}
			}
		}
	}

	/**
	 * DeviceAdapter shows DeviceEntity rows: a new list with each device's name and address, or
	 * null for null.
	 */
	private static List<DeviceEntity> toDeviceEntities(List<BluetoothDevice> devices) {
		if (devices == null) {
			return null;
		}
		List<DeviceEntity> entities = new ArrayList<DeviceEntity>();
		for (BluetoothDevice device : devices) {
			entities.add(new DeviceEntity(device.getName(), device.getAddress()));
		}
		return entities;
	}

	class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.quamevio.aromalamp.ble.ACTION_DATA_READ".equals(action)) {
				// Acts on only the first data-read after a tap, and only once a device was tapped.
				if (!hasProcess_ACTION_DATA_READ && mBluetoothDevice != null) {

					hasProcess_ACTION_DATA_READ = true;

					// Unregistering first stops further broadcasts from reaching this activity
					// while it is being closed.
					if (mGattUpdateReceiver != null) {
						unregisterReceiver(mGattUpdateReceiver);
						mGattUpdateReceiver = null;
					}

					mHandler.removeMessages(MSG_CONNECT_OUTTIME);
					dismissProgressDialog();
					// Closes the activities tracked through ActivityTack, where each BaseActivity
					// registers in onCreate, then opens MainActivity with the connected device's
					// name and address.
					ActivityTack.getInstanse().finishAll();
					Intent intentActivity = new Intent(
							DeviceSelectActivity.this, MainActivity.class);
					intentActivity
							.putExtra("com.quamevio.aromalamp.EXTRA_NAME", mBluetoothDevice.getName());
					intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS",
							mBluetoothDevice.getAddress());
					startActivity(intentActivity);
				}
			} else if ("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED"
					.equals(action)) {

				// A disconnect with no attempt in progress still cancels the timeout and stops the
				// service, but shows no toast.
				if (mConnecting) {
					ToastUtil.showToastShort(DeviceSelectActivity.this, "连接失败");
				}

				mHandler.removeMessages(MSG_CONNECT_OUTTIME);
				stopService(new Intent(DeviceSelectActivity.this,
						BluetoothLeService.class));
				dismissProgressDialog();
				mConnecting = false;

			}
		}
	}

	private BroadcastReceiver mGattUpdateReceiver;

	/**
	 * Set by the receiver once a data-read is handled; reset on each tap.
	 */
	private boolean hasProcess_ACTION_DATA_READ;

	/**
	 * Null until the first accepted scan result; filled by the scan callback and read when the
	 * scan stops.
	 */
	ArrayList<BluetoothDevice> bluetoothDeviceList = null;

}
