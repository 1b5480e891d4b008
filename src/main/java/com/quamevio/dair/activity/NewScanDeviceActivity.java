/*
 * Scans for Bluetooth LE devices whose name contains a filter text and lists them in a grid. When
 * the user taps one, it starts one of two connection services, chosen by the device name, and
 * moves to the home screen once that service broadcasts data. mHandler drives all timing: a
 * scan-error message fires after SCAN_PERIOD unless a matching device arrives first, a
 * device-found message renders the list, and a connect-timeout message fires after CONNECT_PERIOD.
 * The scan callback fills mDeviceEntityList, the same list instance the grid adapter reads.
 * GattUpdateReceiver reads the stored selection, saves it and sets the app type for the home
 * screen.
 */
package com.quamevio.dair.activity;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.adapter.DeviceAdapter;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.DeviceEntity;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 扫描
 */
public class NewScanDeviceActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = NewScanDeviceActivity.class.getSimpleName();

	/**
	 * Milliseconds to wait before showing the scan error, and before stopping the scan once a
	 * match has been found; 8000 means 8 seconds.
	 */
	private static final long SCAN_PERIOD = 8000;
	/**
	 * Message codes for mHandler, 10004 to 10007; the STATE_ values below are only passed to
	 * updateState and never sent as messages.
	 */
	private final int MSG_STOP_SCAN = 10004;
	private final int MSG_DEVICE_FOUND = 10006;
	private final int MSG_CONNECT_OUTTIME = 10005;
	private final int MSG_SCAN_ERROR = 10007;
	/**
	 * Shared with DeviceAdapter, so adding to or clearing this list and then calling
	 * notifyDataSetChanged is what refreshes the grid.
	 */
	private List<DeviceEntity> mDeviceEntityList;
	/**
	 * Set while a scan runs so that scanLeDevice(true) starts at most one scan and queues one
	 * error message.
	 */
	private boolean mScanning = false;

	private BluetoothAdapter mBluetoothAdapter;
	private RelativeLayout rl_search;
	private LinearLayout ll_container;
	private GridView mGridview;
	private DeviceAdapter mDeviceAdapter;
	private ProgressBar pb_scan;
	private Button btn_scan;
	private Button btn_help;
	private TextView tv_state;
	private ImageView iv_state;
	private BroadcastReceiver mGattUpdateReceiver;
	/**
	 * Milliseconds from a grid tap until the timeout toast, unless a data broadcast finishes the
	 * activity and cancels the message first.
	 */
	private static final long CONNECT_PERIOD = 8000;
	/**
	 * Set on a grid tap and read later by GattUpdateReceiver to pass the chosen device on to the
	 * home screen.
	 */
	private String selectDeviceAddress;
	private TextView tv_goMain;
	private String selectDeviceName;

	public static final int STATE_SCAN = 10000;
	public static final int STATE_FOUND = 10001;
	public static final int STATE_DISCONNECT = 10002;
	public static final int STATE_SCAN_ERROR = 10003;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subscribes onEventMainThread to EventBus; the matching unregister is in onDestroy.
		EventBus.getDefault().register(this);
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A null adapter means the device has no Bluetooth, so the activity finishes with a toast;
		// execution still continues to super.onCreate.
		if (mBluetoothAdapter == null) {
			finish();
			ToastUtil.showToastShort(this, R.string.error_bluetooth_not_supported);
		}

		// The receiver is registered only when an adapter exists, which is why onDestroy checks it
		// for null.
		if (mBluetoothAdapter != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");
			intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE");
			mGattUpdateReceiver = new GattUpdateReceiver();
			registerReceiver(mGattUpdateReceiver, intentFilter);
		}
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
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
		mGridview = $(R.id.mGridview);
		rl_search = $(R.id.rl_search);
		tv_goMain = $(R.id.tv_goMain);

		// The list must exist before updateState(STATE_SCAN) starts scanning, because the scan
		// callback adds results to it.
		mDeviceEntityList = new ArrayList<DeviceEntity>();
		// Starts the first scan as soon as the views are bound.
		updateState(STATE_SCAN);
	}

	@Override
	protected void initData() {
		mDeviceAdapter = new DeviceAdapter(this, mDeviceEntityList);
		mGridview.setAdapter(mDeviceAdapter);

	}

	@Override
	protected void bindEvent() {
		btn_scan.setOnClickListener(this);
		btn_help.setOnClickListener(this);
		tv_goMain.setOnClickListener(this);
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stops the scan and cancels pending messages so that a queued scan error or
				// device-found message cannot redraw the screen while connecting.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				removeMessages();
				showProgressDialog(getString(R.string.waitting));
				selectDeviceName=mDeviceEntityList.get(position).deviceName;
				selectDeviceAddress=mDeviceEntityList.get(position).deviceAddress;
				Intent intent;
				// A name containing both "pro" and "ble" in any case, such as "X Pro BLE", goes to
				// MusicBleService; any other name, including a null one, goes to
				// BluetoothLeService.
				if (selectDeviceName != null && selectDeviceName.toLowerCase().contains("pro") && selectDeviceName.toLowerCase().contains("ble")) {
					Log.i("GattUpdateReceiver", "pro");
					intent = new Intent(NewScanDeviceActivity.this, MusicBleService.class);
				} else {
					Log.i("GattUpdateReceiver", "air");
					intent = new Intent(NewScanDeviceActivity.this, BluetoothLeService.class);
				}
				intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", selectDeviceAddress);
				startService(intent);

				// The connect timeout; a successful data broadcast removes it through
				// removeMessages.
				mHandler.sendEmptyMessageDelayed(MSG_CONNECT_OUTTIME, CONNECT_PERIOD);
			}
		});
	}

	/**
	 * Sets view visibility for one of the STATE_ values; only STATE_SCAN starts a scan, and any
	 * other value does nothing.
	 */
	private void updateState(int state) {
		switch (state) {
			case STATE_SCAN:
				rl_search.setVisibility(View.VISIBLE);
				ll_container.setVisibility(View.GONE);
				pb_scan.setVisibility(View.VISIBLE);
				iv_state.setVisibility(View.GONE);
				tv_state.setText("正在搜索设备");

				// Does nothing if mScanning is already true.
				scanLeDevice(true);
				Log.i(TAG, "开始搜索设备");
				break;

			case STATE_FOUND:
				pb_scan.setVisibility(View.GONE);
				tv_state.setVisibility(View.VISIBLE);
				tv_state.setText("搜索到的设备");

				rl_search.setVisibility(View.GONE);
				ll_container.setVisibility(View.VISIBLE);
				btn_help.setVisibility(View.GONE);
				btn_scan.setVisibility(View.VISIBLE);
				iv_state.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);

				break;

			case STATE_DISCONNECT:
				ll_container.setVisibility(View.VISIBLE);
				pb_scan.setVisibility(View.GONE);

				iv_state.setVisibility(View.VISIBLE);
				iv_state.setImageResource(R.drawable.icon_disconnect);
				tv_state.setText("失去与设备的连接");

				break;

			// Shows the help button in place of the grid.
			case STATE_SCAN_ERROR:
				ll_container.setVisibility(View.VISIBLE);
				btn_help.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				pb_scan.setVisibility(View.GONE);

				iv_state.setVisibility(View.VISIBLE);
				iv_state.setImageResource(R.drawable.icon_scan_error);
				tv_state.setText("没有发现设备");
				break;
			default:
				break;
		}
	}


	/**
	 * Created on the thread that builds the activity, so scan results reported from other threads
	 * reach the views only through this handler's messages.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_STOP_SCAN:
					mHandler.removeMessages(MSG_STOP_SCAN);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					break;
				// Only renders the current list; the radio scan keeps running until MSG_STOP_SCAN.
				case MSG_DEVICE_FOUND:
					scanLeDevice(false);
					break;
				// Drops a pending render so the list is not redrawn after the timeout.
				case MSG_CONNECT_OUTTIME:
					mHandler.removeMessages(MSG_DEVICE_FOUND);
					dismissProgressDialog();
					Log.i(TAG, "连接超时");
					ToastUtil.showToastShort(NewScanDeviceActivity.this, "连接超时");
					break;
				case MSG_SCAN_ERROR:
					mHandler.removeMessages(MSG_SCAN_ERROR);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					updateState(STATE_SCAN_ERROR);
					break;
			}
		}
	};

	/**
	 * With enable true, starts one scan and queues the scan error. With enable false, clears the
	 * flag and, if the list has entries, shows the found state.
	 */
	@SuppressLint("NewApi")
	private synchronized void scanLeDevice(final boolean enable) {
		if (enable) {
			if (!mScanning) {
				mScanning = true;
				// With no D.Air found, or no result at all, the scan error shows after SCAN_PERIOD.
				mHandler.sendEmptyMessageDelayed(MSG_SCAN_ERROR, SCAN_PERIOD);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			mScanning = false;
			// Skips view updates once the activity is closing.
			if (isFinishing()) {
				return;
			}
			if (mDeviceEntityList != null && mDeviceEntityList.size() > 0) {
				updateState(STATE_FOUND);
				// One or two devices use one column; three or more use two, so four devices fill
				// two rows of two.
				if (mDeviceEntityList.size() < 3) {
					mGridview.setNumColumns(1);
				} else {
					mGridview.setNumColumns(2);
				}
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout.addRule(RelativeLayout.CENTER_VERTICAL);

				mGridview.setLayoutParams(layout);
				mDeviceAdapter.notifyDataSetChanged();
			}
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			Log.i(TAG, "搜索到的蓝牙设备");
			// A result without a name queues another error message while nothing is listed; each
			// such result adds one more, and a single removeMessages(MSG_SCAN_ERROR) clears all of
			// them.
			if (TextUtils.isEmpty(bluetoothDevice.getName())) {
				// As for other names below: once a device is listed, no scan error is queued.
				if (mDeviceEntityList.size() == 0) {
					mHandler.sendEmptyMessageDelayed(MSG_SCAN_ERROR, SCAN_PERIOD);
				}
			} else {
				Log.i(TAG, "name == " + bluetoothDevice.getName());
				if (bluetoothDevice.getName().contains("D.Air")) {
					DeviceEntity deviceEntity = new DeviceEntity(bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi);
					// Relies on DeviceEntity's equals to skip a device that is already listed.
					if (!mDeviceEntityList.contains(deviceEntity)) {
						mDeviceEntityList.add(deviceEntity);
					}
					// The list is never empty after the add, so every matching result cancels all
					// error messages, renders the list and queues another stop; the earliest stop
					// fires SCAN_PERIOD after the first match.
					if (mDeviceEntityList != null && mDeviceEntityList.size() > 0) {
						mHandler.removeMessages(MSG_SCAN_ERROR);
						mHandler.sendEmptyMessage(MSG_DEVICE_FOUND);
						mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD);
					} else {
						Log.i(TAG, "没有搜索到设备1");
					}
				} else {
					// Another named device that does not match queues an error while the list is
					// empty.
					if (mDeviceEntityList == null || mDeviceEntityList.size() == 0) {
						Log.i(TAG, "没有搜索到设备2");
						mHandler.sendEmptyMessageDelayed(MSG_SCAN_ERROR, SCAN_PERIOD);
					}
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_help:
				Intent intent = new Intent(this, ScanHelpActivity.class);
				startActivity(intent);

				break;
			case R.id.btn_scan:
				// If Bluetooth is off, opens a screen to enable it; otherwise clears the list and
				// rescans.
				if (!mBluetoothAdapter.isEnabled()) {     // 如果没有启用蓝牙 跳转到打开蓝牙页面
					startActivity(new Intent(this, BluetoothOpenActivity.class));
				} else {
					if (mDeviceEntityList != null && mDeviceEntityList.size() > 0) {
						mDeviceEntityList.clear();
					}
					// The error and stop paths leave mScanning true, so it is reset here;
					// otherwise updateState(STATE_SCAN) would not start a new scan.
					mScanning=false;
					updateState(STATE_SCAN);
				}
				break;
			case R.id.tv_goMain:
				// Leaving for the home screen without connecting stops the scan and cancels timers
				// so none of them fire afterwards; this activity itself stays open.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				removeMessages();
				Intent i = new Intent();
				i.setClass(this, HomeActivity.class);
				startActivity(i);
				break;
		}
	}

	/**
	 * EventBus calls this on the main thread for posted HashMaps; bluetooth_state is read only
	 * when fun_id is bluetooth_state_change and is compared with STATE_ON as decimal text.
	 */
	public void onEventMainThread(HashMap<String, String> params) {
		if (params == null) return;

		String fun_id = params.get("fun_id");
		if ("bluetooth_state_change".equals(fun_id)) {
			String state = params.get("bluetooth_state");
			if (String.valueOf(BluetoothAdapter.STATE_ON).equals(state)) {
			}
		}
	}


	@Override
	protected void onDestroy() {
		// Tears down everything set up in onCreate; nulling the receiver stops it from being
		// unregistered twice.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		removeMessages();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
	}

	/**
	 * Cancels all four message codes. It is called before connecting, when going home, after a
	 * data broadcast and on destroy.
	 */
	private void removeMessages() {
		mHandler.removeMessages(MSG_STOP_SCAN);
		mHandler.removeMessages(MSG_SCAN_ERROR);
		mHandler.removeMessages(MSG_DEVICE_FOUND);
		mHandler.removeMessages(MSG_CONNECT_OUTTIME);
	}

	class GattUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "onReceive action == " + action);
			switch (action) {
				// Both data actions save the selected name, forward the name and address to the
				// home screen, and finish this activity. DATA_READ sets appType 1 and DATA_RECEIVE
				// sets appType 2.
				case "com.quamevio.aromalamp.ble.ACTION_DATA_READ":
					Log.i(TAG, "第一代香薰机");
					Intent i = new Intent(context, HomeActivity.class);

					i.putExtra("com.quamevio.aromalamp.EXTRA_NAME", selectDeviceName);
					i.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", selectDeviceAddress);
					SPEngine.getSPEngine().setCurrentConnectionDevice(selectDeviceName);
					SPEngine.getSPEngine().setDeviceName(selectDeviceName);

					startActivity(i);
					MyApplication.appContext.appType = 1;
					finish();
					// Also cancels the connect timeout, so no toast follows a successful
					// connection.
					removeMessages();
					break;
				case "com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE":
					Log.i(TAG, "第2代香薰机");
					Intent intentActivity = new Intent(context, HomeActivity.class);

					intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_NAME", selectDeviceName);
					intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", selectDeviceAddress);
					SPEngine.getSPEngine().setCurrentConnectionDevice(selectDeviceName);
					SPEngine.getSPEngine().setDeviceName(selectDeviceName);
					startActivity(intentActivity);
					MyApplication.appContext.appType = 2;
					finish();
					removeMessages();
					break;
				// A disconnect only shows a toast; the list and the screen state stay as they are.
				case "com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED":
					Log.i(TAG, "断开连接");
					ToastUtil.showToastShort(NewScanDeviceActivity.this, "连接超时");
					break;
			}
		}
	}

}
