// Stands in for a physical Bluetooth LE device of the app (the D.Air or the D.Air Pro), on
// Robolectric's Bluetooth shadows: the device answers scans under its name, takes the GATT
// connection the app opens, offers its services, sees each command the app writes, answers reads
// with its current state and sends notifications where the app enabled them. Test scope only.
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quamevio.dair.data.GattInfo;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public abstract class StandInDevice {
    /** A connection the app asked for and the device never took ends like this, after 30 s. */
    static final int GATT_ERROR = 133;
    static final long CONNECT_TIMEOUT_MS = 30000;
    /**
     * Every scan answer carries this fixed signal strength, whereas a real radio reports a value
     * that changes with distance and interference.
     */
    static final int RSSI = -60;
    /** Colours the lamp runs through in automatic colour mode, one every 2 s. */
    private static final int[] AUTO_COLORS = {0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF};

    private final String name;
    private final String address;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private BluetoothDevice device;
    private boolean powered = true;

    protected StandInDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** The adapter's BluetoothDevice for this address, the object the app gets too. */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** Whether the app holds a live GATT connection to this device. */
    public synchronized boolean isConnected() {
        return liveLinks().size() > 0;
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    /**
     * Switching the device off drops its connection and stops it from answering scans and
     * connection requests; its state is kept.
     */
    public void setPowered(boolean on) {
        synchronized (this) {
            powered = on;
        }
        if (!on) {
            dropConnections();
        }
    }

    /** Ends every live connection from the device's side; the app sees STATE_DISCONNECTED. */
    public void dropConnections() {
        for (Link link : liveLinks()) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    /** Builds the device's services; called once by register(). */
    protected abstract void addServices(List<BluetoothGattService> services);

    /** The app wrote value to ch. */
    protected abstract void onWrite(BluetoothGattCharacteristic ch, byte[] value);

    /** The app is about to read ch: ch must hold the current value. */
    protected abstract void onRead(BluetoothGattCharacteristic ch);

    /**
     * Makes the device known: the adapter's BluetoothDevice for its address gets its name and
     * hands new GATT connections to this object. Needs a running Robolectric environment.
     */
    void register() {
        addServices(services);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /** Answers one scan round: a powered device that is not connected advertises its name. */
    void advertiseTo(List<BluetoothAdapter.LeScanCallback> callbacks) {
        if (!isPowered() || isConnected()) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            // A scan stopped earlier in this round hears nothing more.
            if (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(device, RSSI, scanRecord());
            }
        }
    }

    /** Advertising data: flags, then the complete local name, padded to 62 bytes. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[62];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, Math.min(nameBytes.length, record.length - 5));
        return record;
    }

    /** A connectGatt call reached the device: set up its side, then connect a moment later. */
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final Link link = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowGatt.allowCharacteristicNotification(ch);
                    // A new connection starts with notifications off.
                    BluetoothGattDescriptor cccd = ch.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }
            }
        }
        synchronized (this) {
            links.add(link);
        }
        // connectGatt has not returned to the app yet, so the connection comes later.
        post(new Runnable() {
            @Override
            public void run() {
                if (isPowered() && Devices.isAdapterEnabled() && !shadowGatt.isClosed()) {
                    link.accepted = true;
                    shadowGatt.notifyConnection(address);
                }
            }
        }, 100);
        post(new Runnable() {
            @Override
            public void run() {
                if (!link.accepted && !shadowGatt.isClosed()) {
                    link.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, CONNECT_TIMEOUT_MS);
    }

    private synchronized List<Link> liveLinks() {
        List<Link> live = new ArrayList<>();
        for (Link link : links) {
            ShadowBluetoothGatt shadowGatt = shadowOf(link.gatt);
            if (shadowGatt.isConnected() && !shadowGatt.isClosed()) {
                live.add(link);
            }
        }
        return live;
    }

    /** Sends value as a notification of ch on every connection that enabled it. */
    protected void notifyValue(BluetoothGattCharacteristic ch, byte[] value) {
        BluetoothGattDescriptor cccd = ch.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        if (cccd == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (Link link : liveLinks()) {
            ch.setValue(value);
            link.app.onCharacteristicChanged(link.gatt, ch, value.clone());
        }
    }

    /** Runs r on the main looper after delayMs, as the Bluetooth stack answers asynchronously. */
    protected static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    protected static long now() {
        return SystemClock.uptimeMillis();
    }

    /** Current lamp colour (0xRRGGBB) in automatic colour mode. */
    protected static int autoColor() {
        return AUTO_COLORS[(int) ((now() / 2000) % AUTO_COLORS.length)];
    }

    /** Seconds left until endMs, never below 0. */
    protected static int secondsLeft(long endMs) {
        return (int) Math.max(0, (endMs - now() + 999) / 1000);
    }

    /**
     * Sits between the GATT object and the app's callback: passes every callback on, and lets the
     * device see writes before the app hears of them and refresh values before reads.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        /** Set once the device took this connection. */
        volatile boolean accepted;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            onRead(ch);
            app.onCharacteristicRead(gatt, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            onRead(ch);
            app.onCharacteristicRead(gatt, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            onWrite(ch, ch.getValue());
            app.onCharacteristicWrite(gatt, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(gatt, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(gatt, ch, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }
}
