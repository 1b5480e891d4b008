/*
 * One static action whose later work all runs in a Runnable posted to the main looper, which
 * reposts itself while the adapter is still turning off.
 */
package com.quamevio.dair.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * System-level actions.
 */
public class SystemUtil {
    /**
     * How often the adapter state is checked while Bluetooth turns off.
     */
    private static final long RESTART_CHECK_DELAY = 500;

    /**
     * Turns Bluetooth off and on again, to clear a stuck BLE stack. The adapter turns off
     * asynchronously, so it is switched back on from the main looper once it reports STATE_OFF.
     * When Bluetooth is already off it is just switched on.
     */
    public static void restartBluetooth(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter.isEnabled()) {
            LogUtil.writeDebug("重启蓝牙:关闭");
            adapter.disable();
        }
        // The first check always waits one delay, even when the adapter was already off.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int state = adapter.getState();
                // Any other state ends the polling without calling enable, such as STATE_ON when
                // disable did not take effect, or STATE_TURNING_ON.
                if (state == BluetoothAdapter.STATE_OFF) {
                    LogUtil.writeDebug("重启蓝牙:打开");
                    adapter.enable();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Reposting this keeps the same Runnable going, with no limit on the number of
                    // checks.
                    handler.postDelayed(this, RESTART_CHECK_DELAY);
                }
            }
        }, RESTART_CHECK_DELAY);
    }
}
