/*
 * Starts the launcher with a saved device name and devices in range, then checks where the start
 * ends. With the saved D.Air in range, it ends on HomeActivity with that device connected and
 * appType 1. With the saved D.Air off and only another name in range, it ends on HomeActivity with
 * appType 0. With only other devices found, it ends on the scan screen, and no HomeActivity opens
 * at any point.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.activity.NewScanDeviceActivity;
import com.quamevio.dair.ui.home.HomeActivity;

import org.junit.Test;

import device.DAir;
import device.DAirPro;
import device.Devices;
import host.Host;

/** The start reconnects the saved device (BluetoothUtils.startBleScan). */
public class ReconnectTest extends BluetoothTest {

    @Test
    public void theSavedDeviceReconnectsAtStart() {
        signedIn("D.Air");
        DAir air = Devices.addDAir("D.Air", AIR);
        // A Pro is in range too; only the saved name is connected.
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        Devices.start();
        Host.startLauncher();
        Host.run(3000);
        assertEquals(HomeActivity.class, Host.top().getClass());
        assertEquals(1, MyApplication.appContext.appType);
        assertTrue(air.isConnected());
        assertFalse(pro.isConnected());
    }

    @Test
    public void withoutTheSavedDeviceOrAnotherAirTheStartGoesHome() {
        signedIn("D.Air");
        Devices.addDAir("D.Air", AIR).setPowered(false);
        Devices.addDAir("Phone", "AA:BB:CC:DD:EE:09");
        Devices.start();
        Host.startLauncher();
        // 11 s runs past the scan's timeout.
        Host.run(11000);
        assertEquals(HomeActivity.class, Host.top().getClass());
        assertEquals(0, MyApplication.appContext.appType);
    }

    /** The timeout left queued MSG_NO_DEVICE messages that opened HomeActivity. */
    @Test
    public void withOtherDevicesOnlyTheScanOpensAfterTheTimeout() {
        signedIn("D.Air Pro BLE");
        Devices.addDAir("D.Air", AIR);
        Devices.addDAir("", "AA:BB:CC:DD:EE:09");
        Devices.start();
        Host.startLauncher();
        Host.run(11000);
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
        // No screen that was opened may be HomeActivity, not just the one on top.
        for (Activity screen : Host.screens()) {
            assertNotEquals(HomeActivity.class, screen.getClass());
        }
    }
}
