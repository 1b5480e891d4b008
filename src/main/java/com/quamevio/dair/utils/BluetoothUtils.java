/*
 * Decides where the app goes at startup by reconnecting over BLE to the device saved last time. If
 * Bluetooth is off, it opens the enable screen. On a first connection, or when no default device
 * is saved, it sends the user to the scan screen. Otherwise it starts a timed BLE scan for the
 * saved name. On a match, it starts one of two services, depending on whether the name contains
 * "pro". It then waits in GattUpdateReceiver for that service's broadcast, sets
 * MyApplication.appContext.appType and opens the home screen. Handler timeouts send the user to
 * the scan or home screen instead. stopHandleAndBle is the shared teardown before every
 * navigation. The context must be an Activity, because each navigation path casts it and calls
 * finish().
 */
package com.quamevio.dair.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.BluetoothOpenActivity;
import com.quamevio.dair.activity.NewScanDeviceActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.home.HomeActivity;

public class BluetoothUtils {
    private final String TAG = BluetoothUtils.class.getSimpleName();
    /**
     * Used to register the receiver, start activities and services, and finish the caller. The
     * reconnect path also casts it to BaseActivity to show a dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan timeout of 8000 ms. Every delayed message in this class uses it.
     */
    private final int SCAN_TIME = 8 * 1000;
    /**
     * What codes for the two timeout messages. NO_DEVICE_PAIR leads to the scan screen and
     * NO_DEVICE leads to the home screen.
     */
    private final int MSG_NO_DEVICE_PAIR = 10000;
    private final int MSG_NO_DEVICE = 100001;
    private Handler mHandler;
    /**
     * deviceName takes the name of every "air" device the scan reports, matching or not.
     * deviceAddress is set only on a match. The receiver reads both for its extras and for the
     * saved settings.
     */
    private String deviceName;
    private String deviceAddress;
    /**
     * Non-null from registration in startBleScan until stopHandleAndBle unregisters it.
     */
    private BroadcastReceiver mGattUpdateReceiver;

    /**
     * Handler(Callback) without a Looper binds to the calling thread's Looper. So the instance
     * must be built on a thread that has one, such as the main thread.
     */
    private BluetoothUtils(Context context) {
        this.context = context;
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Queued by the scan callback when an "air" device other than the saved one is
                    // seen.
                    case MSG_NO_DEVICE_PAIR:
                        Log.i(TAG, "重连没有配上");
                        // Teardown comes first, so the scan, timeouts and receiver do not outlive
                        // the finished activity.
                        stopHandleAndBle();
                        Intent intent = new Intent(BluetoothUtils.this.context, NewScanDeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        BluetoothUtils.this.context.startActivity(intent);
                        ((Activity) BluetoothUtils.this.context).finish();
                        break;
                    // Fires when an advertisement with no name was seen, or when the scan found
                    // no "air" device. Leads to the home screen.
                    case MSG_NO_DEVICE:
                        Log.i(TAG, "没有发现任何设备");
                        stopHandleAndBle();
                        Intent homeIntent = new Intent(BluetoothUtils.this.context, HomeActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        BluetoothUtils.this.context.startActivity(homeIntent);
                        ((Activity) BluetoothUtils.this.context).finish();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Builds a new instance on each call. Each one has its own handler, receiver and scan state,
     * so the same instance must be used to call destroyBle.
     */
    public static BluetoothUtils just(Context context) {

        return new BluetoothUtils(context);
    }

    /**
     * Returns without doing anything if the device has no Bluetooth adapter. Every branch that
     * leaves the screen finishes the calling activity.
     */
    public void startBleScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is off: only the enable screen opens. No receiver is registered and no
                // scan runs.
                Intent bluetoothIntent = new Intent(context, BluetoothOpenActivity.class);
                context.startActivity(bluetoothIntent);
                Log.i(TAG, "没开启蓝牙 去开启蓝牙界面");
            } else {
                // The receiver is registered before the branches. The first-run and no-reconnect
                // branches call stopHandleAndBle at once, which unregisters it again, so only the
                // reconnect branch keeps it listening.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");
                intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");
                intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE");
                mGattUpdateReceiver = new GattUpdateReceiver();
                context.registerReceiver(mGattUpdateReceiver, intentFilter);

                // On a first connection there is no saved device to reconnect to.
                if (SPEngine.getSPEngine().isFirstConnection()) {
                    Log.i(TAG, "是首次登陆");
                    stopHandleAndBle();
                    Intent intent = new Intent(context, NewScanDeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } else {
                    String currentDevice = SPEngine.getSPEngine().getCurrentConnectionDevice();
                    boolean isDefault = SPEngine.getSPEngine().isDefaultConnection();

                    // Reconnecting needs both a saved device name and the default-connection flag.
                    // If either is missing, the user picks a device on the scan screen.
                    if (TextUtils.isEmpty(currentDevice) || !isDefault) {
                        Log.i(TAG, "不需要重连");
                        stopHandleAndBle();
                        Intent intent = new Intent(context, NewScanDeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } else {
                        if (mBluetoothAdapter != null) {
                            Log.i(TAG, "需要重连 开始搜索Ble");
                            // The progress dialog is shown only when the context is an Activity.
                            if (context instanceof Activity){
                                ((BaseActivity)context).showProgressDialog("正在连接...");
                            }
                            // Without the saved device or any other "air" device, the scan ends
                            // after SCAN_TIME as with nameless results.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NO_DEVICE, mLeScanCallback), SCAN_TIME);
                            // The timeout is queued before the scan starts, so it runs even if no
                            // results ever arrive. The message's obj is mLeScanCallback, which
                            // lets the callback remove this one message by obj.
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                        }
                    }
                }
            }
        }
    }
    /**
     * Public teardown for the owner, for example when its activity is destroyed. Calling it again
     * only stops the scan and clears messages once more, because the receiver field is already
     * null.
     */
    public void destroyBle(){
        stopHandleAndBle();
    }


    /**
     * Removes every queued message of both codes, whatever its obj. This cancels the scan timeout
     * and any timeouts the callback queued.
     */
    private void stopHandleAndBle(){
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_NO_DEVICE_PAIR);
            mHandler.removeMessages(MSG_NO_DEVICE);
        }
        if (mGattUpdateReceiver != null) {
            context.unregisterReceiver(mGattUpdateReceiver);
            // Clearing the field keeps a later teardown from unregistering the same receiver
            // twice, which Android rejects with IllegalArgumentException.
            mGattUpdateReceiver = null;
        }
    }


    /**
     * An inner class, so it reads the outer deviceName and deviceAddress. Every action it gets
     * ends the same way: teardown, then HomeActivity, then finishing the activity. Only the
     * appType value and the extras differ.
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        /**
         * Reassigned on each broadcast. It holds only the last intent that was started.
         */
        Intent mIntent = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "action == " + action);
            // DATA_READ sets appType 1 and DATA_RECEIVE sets appType 2. Both pass the device name
            // and address as extras.
            if ("com.quamevio.aromalamp.ble.ACTION_DATA_READ".equals(action)) {
                Log.i(TAG, "接收到air");
                stopHandleAndBle();
                MyApplication.appContext.appType = 1;
                mIntent = new Intent(context, HomeActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mIntent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", deviceName);
                mIntent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                // The name is saved as the current connection device, which the next startup
                // compares with scanned names.
                SPEngine.getSPEngine().setCurrentConnectionDevice(deviceName);
                SPEngine.getSPEngine().setDeviceName(deviceName);
                context.startActivity(mIntent);
                ((Activity) context).finish();
                Log.i("asdasdasd", "11");
            } else if ("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE".equals(action)) {
                stopHandleAndBle();
                MyApplication.appContext.appType = 2;
                Log.i(TAG, "接收到pro");
                mIntent = new Intent(context, HomeActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mIntent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", deviceName);
                mIntent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                SPEngine.getSPEngine().setCurrentConnectionDevice(deviceName);
                SPEngine.getSPEngine().setDeviceName(deviceName);
                context.startActivity(mIntent);
                ((Activity) context).finish();
                Log.i("asdasdasd", "2");
            } else {
                // Reached for GATT_DISCONNECTED, the third registered action. It sets appType 0
                // and opens the home screen without device extras.
                stopHandleAndBle();
                MyApplication.appContext.appType = 0;
                Log.i(TAG, "失败");
                mIntent = new Intent(context, HomeActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(mIntent);
                ((Activity) context).finish();
                Log.i("asdasdasd", "3");

            }
        }
    }

    /**
     * A field initializer. It is built with the instance, before startBleScan runs.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Read once, when the callback is created. A saved device changed later is not
                // seen by this callback.
                String currentDevice = SPEngine.getSPEngine().getCurrentConnectionDevice();

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    // A nameless result queues a MSG_NO_DEVICE with no obj. The obj-filtered
                    // removal below does not clear it. Only a match or the teardown does.
                    if (!TextUtils.isEmpty(device.getName())) {
                        // Case-insensitive substring test. For example, "DAir-01" becomes
                        // "dair-01", which contains "air".
                        if (device.getName().toLowerCase().contains("air")) {
                            // Overwritten by each "air" result. After a match, it holds the saved
                            // device's name.
                            deviceName = device.getName();
                            Log.i(TAG, "currentDevice == " + currentDevice + "----deviceName" + deviceName);

                            //连接上次连接的设备
                            if (!TextUtils.isEmpty(currentDevice) && currentDevice.equals(deviceName)) {
                                // The scan and all timeouts stop before the service starts, so no
                                // timeout can redirect during the connect. The receiver stays
                                // registered for the service's broadcast.
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                mHandler.removeMessages(MSG_NO_DEVICE_PAIR);
                                mHandler.removeMessages(MSG_NO_DEVICE);
                                deviceAddress = device.getAddress();
                                // A name containing "pro" in any case, such as "Air Pro", starts
                                // MusicBleService. Other names, such as "DAir", start
                                // BluetoothLeService. Both get the address as an extra.
                                if (deviceName.toLowerCase().contains("pro")) {
                                    Log.i(TAG, "MusicBleService启动-------deviceAddress == " + deviceAddress);
                                    Intent intent = new Intent(context, MusicBleService.class);
                                    intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                                    context.startService(intent);
                                } else {
                                    Log.i(TAG, "BluetoothLeService启动-------deviceAddress == " + deviceAddress);
                                    Intent intent = new Intent(context, BluetoothLeService.class);
                                    intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                                    context.startService(intent);
                                }
                            } else {
                                // appType 0 is set on each mismatch. A later match does not set it
                                // again; only the receiver does.
                                MyApplication.appContext.appType = 0;
                                // Each result that does not match queues one more message. The
                                // earliest one fires SCAN_TIME after the first mismatch, unless a
                                // later match removes them all. The scan's own MSG_NO_DEVICE is
                                // dropped, so another "air" device leads to the scan screen.
                                mHandler.removeMessages(MSG_NO_DEVICE, mLeScanCallback);
                                mHandler.sendEmptyMessageDelayed(MSG_NO_DEVICE_PAIR, SCAN_TIME);
                            }
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_NO_DEVICE, SCAN_TIME);
                    }
                }
            };

}
