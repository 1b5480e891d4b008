/*
 * Finds the device and connects to it. updateState drives the screen and starts a 10 s BLE scan,
 * and discovery broadcasts add to the same list. When the scan stops, scanLeDevice(false) connects
 * directly through BluetoothLeService, opens DeviceSelectActivity for a choice, or shows the
 * not-found state. A connect attempt ends with an ACTION_DATA_READ broadcast that opens
 * MainActivity, or with a disconnect broadcast or 12 s timeout that shows the error state. The
 * help screen opens by itself on the third scan if that scan ends in error, and a RESULT_OK from
 * it starts a new scan.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Handler message codes: stop the running scan, or give up on a pending connection.
	 */
	private final int MSG_STOP_SCAN = 1;
	private final int MSG_CONNECT_OUTTIME = 2;
	private LinearLayout ll_container;
	private Button btn_scan, btn_help;
	private ProgressBar pb_scan;
	private ImageView iv_state;
	private TextView tv_state;
	/**
	 * The screen states take the values 1, 2 and 3; a caller passes one in EXTRA_STATE.
	 */
	public static final int STATE_SCAN = 0x01;
	public static final int STATE_DISCONNECT = 0x01 << 1;
	public static final int STATE_SCAN_ERROR = 3;

	/** 主界面传递过来的连接状态， **/
	public static final String EXTRA_STATE = "state";
	/**
	 * state tracks the current screen state; initState keeps the launch value, which decides
	 * whether to reconnect to wantAddress.
	 */
	private int state, initState;
	private Handler mHandler;
	private boolean mScanning;
	private static final long SCAN_PERIOD = 10000;// 扫描超时10s
	private static final long CONNECT_PERIOD = 12000;// 连接超时12s
	private BluetoothDevice mBluetoothDevice;
	private String wantAddress;
	private ArrayList<BluetoothDevice> bluetoothDeviceList;
	private BluetoothAdapter mBluetoothAdapter;
	private BroadcastReceiver mGattUpdateReceiver;
	/**
	 * Ensures ACTION_DATA_READ is acted on once per connection attempt; it is reset just before
	 * each startService.
	 */
	private boolean hasProcess_ACTION_DATA_READ;
	/**
	 * Count of scans started in this screen; it only grows.
	 */
	private int scanCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Needed for onEventMainThread to receive Bluetooth state events.
		EventBus.getDefault().register(this);
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			finish();
			ToastUtil.showToastShort(this, R.string.error_bluetooth_not_supported);
		}
		// Both receivers are registered only when an adapter exists, which onDestroy mirrors when
		// unregistering.
		if (mBluetoothAdapter != null) {
			IntentFilter intentFilter = new IntentFilter();
			/** BluetoothLeService发送的广播 */
			intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");// 当读取到数据或者接收到广播，说明连接成功
			intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");
			mGattUpdateReceiver = new GattUpdateReceiver();
			registerReceiver(mGattUpdateReceiver, intentFilter);

			IntentFilter btDiscoveryFilter = new IntentFilter();
			btDiscoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mBTDiscoveryReceiver, btDiscoveryFilter);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_scan_device);
		ll_container = $(R.id.ll_container);
		btn_scan = $(R.id.btn_scan);
		btn_help = $(R.id.btn_help);
		pb_scan = $(R.id.pb_scan);
		tv_state = $(R.id.tv_state);
		iv_state = $(R.id.iv_state);
		ll_container = $(R.id.ll_container);

	}

	@Override
	protected void initData() {
		// Created here, so both delayed messages land on this handler and never reach a handler
		// that does not exist yet.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_STOP_SCAN:
					scanLeDevice(false);
					break;
				case MSG_CONNECT_OUTTIME:// 连接超时
					// If the application still reports no connection after 12 s, the service is
					// stopped and the chosen device dropped. The error state is shown in either
					// case.
					if (msg.what == MSG_CONNECT_OUTTIME && !MyApplication.appContext.mConnected) {
						LogUtil.writeDebug("连接超时1");
						stopService(new Intent(ScanDeviceActivity.this, BluetoothLeService.class));
						mBluetoothDevice = null;
					}
					updateState(STATE_SCAN_ERROR);
					break;
				default:
					break;
				}
			}
		};
		Intent intent = getIntent();
		// A missing extra defaults to STATE_SCAN, so a plain launch scans at once.
		initState = state = intent.getIntExtra(EXTRA_STATE, STATE_SCAN);
		wantAddress = intent.getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
		// Without an adapter onCreate has already finished the screen, and no scan can start.
		if (mBluetoothAdapter != null) {
			updateState(state);
		}
	}

	@Override
	protected void bindEvent() {
		btn_scan.setOnClickListener(this);
		btn_help.setOnClickListener(this);
	}

	/**
	 * 根据状态更新界面.
	 */
	private void updateState(int state) {
		// Only STATE_SCAN starts a scan. The other two states show the retry and help buttons and
		// clear mScanning.
		this.state = state;
		switch (state) {
		case STATE_SCAN:
			ll_container.setVisibility(View.GONE);
			pb_scan.setVisibility(View.VISIBLE);
			iv_state.setVisibility(View.GONE);
			tv_state.setText("正在搜索D.Air");
			scanLeDevice(true);
			break;
		case STATE_DISCONNECT:
			ll_container.setVisibility(View.VISIBLE);
			pb_scan.setVisibility(View.GONE);
			iv_state.setVisibility(View.VISIBLE);
			iv_state.setImageResource(R.drawable.icon_disconnect);
			tv_state.setText("失去与D.Air的连接");
			mScanning = false;
			break;
		case STATE_SCAN_ERROR:
			ll_container.setVisibility(View.VISIBLE);
			pb_scan.setVisibility(View.GONE);
			iv_state.setVisibility(View.VISIBLE);
			iv_state.setImageResource(R.drawable.icon_scan_error);
			tv_state.setText("没有发现D.Air");
			// Equality means the help screen opens on the third scan only. For example, a fourth
			// failed scan does not reopen it; request code 1 comes back through onActivityResult.
			if (scanCount == 3) {
				Intent intent = new Intent(this, ScanHelpActivity.class);
				startActivityForResult(intent, 1);
			}
			mScanning = false;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan:
			// The adapter is fetched again so a tap checks whether Bluetooth is switched on at
			// that moment; this local shadows the field.
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				ToastUtil.showToastShort(this, "请开启蓝牙");
			} else {
				updateState(STATE_SCAN);
			}
			break;

		case R.id.btn_help:
			Intent intent = new Intent(this, ScanHelpActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Stops any active scan, then cancels pending stop and timeout messages so neither fires
		// after the screen is gone.
		scanLeDevice(false);
		mHandler.removeMessages(MSG_STOP_SCAN);
		mHandler.removeMessages(MSG_CONNECT_OUTTIME);
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			// Nulled so a receiver already removed by GattUpdateReceiver is not unregistered
			// twice.
			mGattUpdateReceiver = null;
		}
		// Registered in onCreate only when an adapter exists.
		if (mBluetoothAdapter != null) {
			unregisterReceiver(mBTDiscoveryReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.writeDebug("scanDevice resultCode:" + resultCode);
		// The request code is not checked, so any child returning RESULT_OK while unconnected
		// restarts the scan.
		if (!MyApplication.appContext.mConnected && !this.isFinishing()) {
			if (RESULT_OK == resultCode) {
				updateState(STATE_SCAN);
			}
		}
	}

	/**
	 * Starting is skipped while a scan runs. Stopping does nothing unless a scan runs, and then
	 * decides what to do with the results unless the screen is finishing.
	 */
	private synchronized void scanLeDevice(final boolean enable) {
		if (enable) {
			if (!mScanning) {
				scanCount++;
				// Results from the previous scan are dropped so each scan is judged on its own
				// findings.
				if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
					bluetoothDeviceList.clear();
				}
				// Scheduled before the scan starts; removeMessages in the stop branch cancels it
				// when the scan ends early.
				mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD);
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mScanning) {
				mScanning = false;
				mHandler.removeMessages(MSG_STOP_SCAN);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				if (!ScanDeviceActivity.this.isFinishing()) {
					if (null != bluetoothDeviceList && bluetoothDeviceList.size() > 0) {
						LogUtil.writeDebug("wantAddress:" + wantAddress);
						// 当前需要选择连接的设备，不需要再弹框选择
						if (initState == STATE_DISCONNECT && !TextUtils.isEmpty(wantAddress)) {
							// 1.在扫描设备中，查找指定地址的设备
							String destAddress = null;
							for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
								if (wantAddress.equals(bluetoothDevice.getAddress())) {
									destAddress = wantAddress;
									bluetoothDevice.getName();
									mBluetoothDevice = bluetoothDevice;
									break;
								}
							}
							if (!TextUtils.isEmpty(destAddress)) {
								// 2.如果找到对应地址的设备，则进行连接。
								LogUtil.writeDebug("*****直接进行连接Name:" + mBluetoothDevice.getName() + ",Address:" + mBluetoothDevice.getAddress());
								// Reset before starting the service so the coming ACTION_DATA_READ
								// is handled.
								hasProcess_ACTION_DATA_READ = false;
								Intent intent = new Intent(this, BluetoothLeService.class);
								intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mBluetoothDevice.getAddress());
								intent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", mBluetoothDevice.getName());
								startService(intent);
								// Arms the 12 s timeout; a disconnect broadcast cancels it.
								mHandler.sendEmptyMessageDelayed(MSG_CONNECT_OUTTIME, CONNECT_PERIOD);
							} else {
								// 3.如果没有找到对应地址的设备，则需要跳转到设备列表界面，让用户选择。
								Intent intent = new Intent(this, DeviceSelectActivity.class);
								intent.putExtra("com.quamevio.aromalamp.EXTRA_DEVICE_LIST", bluetoothDeviceList);
								startActivityForResult(intent, 2);
								// The error state sits behind the list, so the retry buttons show
								// once the user returns.
								updateState(STATE_SCAN_ERROR);
							}
						} else if (bluetoothDeviceList.size() == 1) {
							mBluetoothDevice = bluetoothDeviceList.get(0);
							LogUtil.writeDebug("####直接进行连接Name:" + mBluetoothDevice.getName() + ",Address:" + mBluetoothDevice.getAddress());
							hasProcess_ACTION_DATA_READ = false;
							Intent intent = new Intent(this, BluetoothLeService.class);
							intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mBluetoothDevice.getAddress());
							startService(intent);
							mHandler.sendEmptyMessageDelayed(MSG_CONNECT_OUTTIME, CONNECT_PERIOD);
						} else {
							// 跳转到设备列表界面，让用户选择。
							Intent intent = new Intent(this, DeviceSelectActivity.class);
							intent.putExtra("com.quamevio.aromalamp.EXTRA_DEVICE_LIST", bluetoothDeviceList);
							startActivityForResult(intent, 2);
						}
					} else {
						updateState(STATE_SCAN_ERROR);
					}
				}
			}
		}
	}

	/**
	 * 蓝牙扫描回调
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName();
			LogUtil.writeDebug("onLeScan getName:" + name + ",getAddress:" + device.getAddress());
			// Accepts devices with no name or with a name starting with dplus, dair or d.air in
			// any case. For example, "D.Air-01" lowercases to "d.air-01" and is kept, while
			// "Phone" is skipped; contains skips duplicates, which BluetoothDevice.equals matches
			// by address.
			if (TextUtils.isEmpty(name) || (name != null && (name.toLowerCase().startsWith("dplus") || name.toLowerCase().startsWith("dair") || name.toLowerCase().startsWith("d.air")))) {
				if (bluetoothDeviceList == null) {
					bluetoothDeviceList = new ArrayList<BluetoothDevice>();
				}
				if (!bluetoothDeviceList.contains(device)) {
					bluetoothDeviceList.add(device);
				}
			}
		}
	};
	/**
	 * Classic discovery results go through the same filter into the same list as the BLE callback.
	 */
	private BroadcastReceiver mBTDiscoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				LogUtil.writeDebug("onReceive getName:" + name + ",getAddress:" + device.getAddress());
				if (TextUtils.isEmpty(name) || (name != null && (name.toLowerCase().startsWith("dplus") || name.toLowerCase().startsWith("dair") || name.toLowerCase().startsWith("d.air")))) {
					if (bluetoothDeviceList == null) {
						bluetoothDeviceList = new ArrayList<BluetoothDevice>();
					}
					if (!bluetoothDeviceList.contains(device)) {
						bluetoothDeviceList.add(device);
					}
				}
			}
		}
	};

	/**
	 * 蓝牙状态变化事件
	 */
	public void onEventMainThread(HashMap<String, String> map) {
		if (map != null) {
			String fun_id = map.get("fun_id");
			if ("bluetooth_state_change".equals(fun_id)) {
				String state = map.get("bluetooth_state");
				// 当蓝牙已开启并且已经绑定了D.Air时，重新搜寻D.Air。
				if (String.valueOf(BluetoothAdapter.STATE_ON).equals(state)) {
					// Only a screen launched after a disconnect with a known address rescans by
					// itself when Bluetooth turns on.
					if (initState == STATE_DISCONNECT && !TextUtils.isEmpty(wantAddress)) {
						updateState(STATE_SCAN);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		long secondTime = System.currentTimeMillis();
		// firstTime starts at 0, so the first press only shows the toast; a second press within
		// 2000 ms exits the app.
		if (secondTime - firstTime > 2000) {
			ToastUtil.showToastShort(this, "再按一次退出");
			firstTime = secondTime;
		} else {
			MyApplication.appContext.exitApp(0);
		}
	}

	private long firstTime;

	/**
	 * Handles events fired by the Service.
	 * ACTION_DATA_READ: receive data from the device.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	 */
	class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.quamevio.aromalamp.ble.ACTION_DATA_READ".equals(action)) {
				LogUtil.writeDebug("BluetoothLeService.ACTION_DATA_READ.equals(action) mBluetoothDevice=" + mBluetoothDevice);
				// Acts only for the first read after a connect attempt for which a device was
				// chosen.
				if (!hasProcess_ACTION_DATA_READ && mBluetoothDevice != null) {
					hasProcess_ACTION_DATA_READ = true;
					if (mGattUpdateReceiver != null) {
						// Unregistering here ignores later broadcasts; the null lets onDestroy
						// skip a second unregister.
						unregisterReceiver(mGattUpdateReceiver);
						mGattUpdateReceiver = null;
					}
					// The activity stack is cleared before MainActivity starts with the connected
					// device's name and address.
					ActivityTack.getInstanse().finishAll();
					Intent intentActivity = new Intent(ScanDeviceActivity.this, MainActivity.class);
					intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_NAME", mBluetoothDevice.getName());
					intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mBluetoothDevice.getAddress());
					ScanDeviceActivity.this.startActivity(intentActivity);
				}
			} else if ("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// 代表连接失败，失去了D.Air
				mHandler.removeMessages(MSG_CONNECT_OUTTIME);
				updateState(STATE_SCAN_ERROR);
			}
		}
	}
}
