// Stands in for the phone's Bluetooth radio around the stand-in devices (D.Air, D.Air Pro): the
// devices in range, the adapter switch with the ACTION_STATE_CHANGED broadcasts the system sends,
// and the scan results an LE scan started with BluetoothAdapter.startLeScan receives. On
// Robolectric's ShadowBluetoothAdapter; call from inside a running Robolectric environment.
// Test scope only.
package device;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Devices {
    /** How often the running radio answers scans and looks at the adapter switch. */
    public static final long PERIOD_MS = 500;

    private static final List<StandInDevice> devices = new ArrayList<>();
    private static int lastState = -1;
    private static Handler handler;
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The adapter state is only compared on each tick, so an enable() or disable() by the
            // app is broadcast only while the radio runs (start).
            checkAdapter();
            offerToScans();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    private Devices() {
    }

    /** A D.Air (BluetoothLeService) under this name and address (upper-case, "AA:BB:CC:DD:EE:01"). */
    public static DAir addDAir(String name, String address) {
        DAir device = new DAir(name, address);
        add(device);
        return device;
    }

    /** A D.Air Pro (MusicBleService); the app takes it for a Pro when the name holds "pro" and "ble". */
    public static DAirPro addDAirPro(String name, String address) {
        DAirPro device = new DAirPro(name, address);
        add(device);
        return device;
    }

    private static void add(StandInDevice device) {
        device.register();
        synchronized (devices) {
            devices.add(device);
        }
    }

    public static List<StandInDevice> all() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    /** Forgets every device and stops the radio; for a new test. */
    public static void reset() {
        stop();
        synchronized (devices) {
            devices.clear();
        }
        lastState = -1;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isAdapterEnabled() {
        return adapter().isEnabled();
    }

    /** Switches the adapter as the user would in the system settings. */
    public static void setAdapterEnabled(boolean on) {
        lastState = adapter().getState();
        shadowOf(adapter()).setEnabled(on);
        checkAdapter();
    }

    /**
     * Tells the app about a change of the adapter state (the host's or the app's own enable() and
     * disable()) with ACTION_STATE_CHANGED, through the turning state as the system does. Off ends
     * every connection.
     */
    static void checkAdapter() {
        int state = adapter().getState();
        if (lastState != -1 && state != lastState) {
            boolean on = state == BluetoothAdapter.STATE_ON;
            int turning = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
            // Both broadcasts go out at once here; Android sends the turning state first and the
            // final state only after the radio has finished switching.
            sendState(turning, lastState);
            sendState(state, turning);
            if (!on) {
                for (StandInDevice device : all()) {
                    device.dropConnections();
                }
            }
        }
        lastState = state;
    }

    private static void sendState(int state, int previous) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** One scan round: every powered, unconnected device answers every running LE scan. */
    public static void offerToScans() {
        if (!isAdapterEnabled()) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks());
        if (callbacks.isEmpty()) {
            return;
        }
        for (StandInDevice device : all()) {
            device.advertiseTo(callbacks);
        }
    }

    /**
     * Runs the radio on the main looper every PERIOD_MS: scan answers and adapter-state broadcasts.
     * It reposts itself, so let the looper run by time (idleFor), not until it is empty.
     */
    public static void start() {
        stop();
        if (lastState == -1) {
            lastState = adapter().getState();
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, PERIOD_MS);
    }

    public static void stop() {
        if (handler != null) {
            handler.removeCallbacks(tick);
            handler = null;
        }
    }
}
