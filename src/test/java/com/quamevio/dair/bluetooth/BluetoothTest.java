/*
 * Gives the Bluetooth tests their common setup: before each test the adapter is turned on and the
 * test registers on the default EventBus, so onEvent collects every posted event into events.
 * After each test, stopPolling cancels the device-reading Timer of every NetworkChangeReceiver
 * still registered on the app. Tests build on this in a set order: signedIn fills SPEngine before
 * the launcher starts, devices are added to Devices and started, and tap picks a listed device
 * once the scan grid shows it.
 */
package com.quamevio.dair.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.quamevio.dair.AppTest;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.DeviceEntity;
import com.quamevio.dair.service.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import device.Devices;
import host.Host;

/**
 * What the Bluetooth tests share: Bluetooth on, the EventBus events the app posts, a stored
 * sign-in, a tap in the scan grid, and no device poller (a Timer thread) left running into the
 * next test.
 */
public abstract class BluetoothTest extends AppTest {
    static final String AIR = "AA:BB:CC:DD:EE:01";
    static final String PRO = "AA:BB:CC:DD:EE:02";

    /**
     * A CopyOnWriteArrayList, so a thread that posts can add to it while a test loops over the
     * list, with no ConcurrentModificationException.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();

    /** Bluetooth on, as on most phones (Robolectric starts with it off). */
    @Before
    public void listen() {
        Devices.setAdapterEnabled(true);
        EventBus.getDefault().register(this);
    }

    /** EventBus hands every event the app posts here. */
    public void onEvent(Object event) {
        events.add(event);
    }

    @After
    public void stopPolling() throws Exception {
        // dataTimer is private, so it is read by reflection. Only receivers the app registered, as
        // Robolectric's shadow lists them, are reached, and a null timer (polling never started)
        // is skipped.
        Field timer = NetworkChangeReceiver.class.getDeclaredField("dataTimer");
        timer.setAccessible(true);
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkChangeReceiver && timer.get(wrapper.broadcastReceiver) != null) {
                ((Timer) timer.get(wrapper.broadcastReceiver)).cancel();
            }
        }
    }

    /** Guide seen and signed in; with savedDevice, a device was connected before (not the first run). */
    static void signedIn(String savedDevice) {
        SPEngine sp = SPEngine.getSPEngine();
        sp.setGuideVersion(MyApplication.appContext.guideVersion);
        sp.getUserInfo().setLogin(true);
        // With null, the first-connection flag and the saved device keep whatever SPEngine already
        // holds.
        if (savedDevice != null) {
            sp.setFirstConnection(false);
            sp.setCurrentConnectionDevice(savedDevice);
        }
    }

    /** Taps the device of this name in the scan screen's grid. */
    static void tap(String name) {
        GridView grid = Host.top().findViewById(R.id.mGridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((DeviceEntity) grid.getItemAtPosition(i)).deviceName)) {
                // getChildAt(i) is row i only while the grid shows from its first item, as a short
                // scan list does. The first exact deviceName match wins.
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
