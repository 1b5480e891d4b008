/*
 * Runs the launcher signed in but with no saved device, so it opens NewScanDeviceActivity. That
 * screen lists the scanned devices whose names it takes for a D.Air and connects the one tapped.
 * The tests cover a pick that saves the name and opens home, and an empty result with its help,
 * feedback, rescan and go-home buttons. They also cover a nameless result that must not replace
 * the found list, and a second pick made while the first device has not answered.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewScanDeviceActivity;
import com.quamevio.dair.activity.ScanHelpActivity;
import com.quamevio.dair.activity.WebActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.home.HomeActivity;

import org.junit.Test;

import java.util.List;

import device.DAir;
import device.DAirPro;
import device.Devices;
import host.Host;

/** The scan screen lists the D.Air devices; a tap connects one and opens the home screen. */
public class ScanTest extends BluetoothTest {

    @Test
    public void pickingADeviceConnectsItAndOpensHome() {
        signedIn(null);
        Devices.addDAir("D.Air", AIR);
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        Devices.addDAir("Phone", "AA:BB:CC:DD:EE:09");
        Devices.start();
        Host.startLauncher();
        Host.run(2500);
        List<String> texts = Host.texts(Host.top());
        // "Phone" is in range but not listed, so the list is filtered by name.
        assertTrue(texts.contains("D.Air") && texts.contains("D.Air Pro BLE") && !texts.contains("Phone"));
        tap("D.Air Pro BLE");
        Host.run(4000);
        assertEquals(HomeActivity.class, Host.top().getClass());
        assertEquals(2, MyApplication.appContext.appType);
        assertTrue(pro.isConnected());
        // The tapped name is saved both as the device to reconnect and as the device name.
        assertEquals("D.Air Pro BLE", SPEngine.getSPEngine().getCurrentConnectionDevice());
        assertEquals("D.Air Pro BLE", SPEngine.getSPEngine().getDeviceName());
    }

    @Test
    public void withoutADeviceHelpRescanAndHome() {
        signedIn(null);
        Devices.addDAir("Phone", "AA:BB:CC:DD:EE:09");
        Devices.start();
        Host.startLauncher();
        Host.run(9500);
        // 9.5 s lets the scan end with nothing found.
        assertTrue(Host.texts(Host.top()).contains("没有发现设备"));
        Host.top().findViewById(R.id.btn_help).performClick();
        Host.run(300);
        assertEquals(ScanHelpActivity.class, Host.top().getClass());
        Host.top().findViewById(R.id.btn_feedback).performClick();
        Host.run(300);
        assertEquals(WebActivity.class, Host.top().getClass());
        // Only the path of the feedback page's address is checked, not its base.
        assertTrue(Host.top().getIntent().getDataString().endsWith("/Web/opinion"));
        Host.top().onBackPressed();
        Host.run(300);

        Devices.addDAir("D.Air", AIR);
        Host.top().findViewById(R.id.btn_scan).performClick();
        Host.run(1500);
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
        assertTrue(Host.texts(Host.top()).contains("D.Air"));
        Host.top().findViewById(R.id.btn_scan).performClick();
        // A rescan empties the list at once, before the looper runs, and fills it again within the
        // next 1.5 s.
        assertFalse(Host.texts(Host.top()).contains("D.Air"));
        Host.run(1500);
        assertTrue(Host.texts(Host.top()).contains("D.Air"));

        Host.top().findViewById(R.id.tv_goMain).performClick();
        Host.run(1500);
        assertEquals(HomeActivity.class, Host.top().getClass());
        // Going home without a pick leaves appType 0 and the header in its unconnected text.
        assertEquals(0, MyApplication.appContext.appType);
        assertTrue(Host.texts(Host.top()).contains("设备尚未连接"));
    }

    @Test
    public void withNothingInRangeTheScanEndsInNoDevice() {
        signedIn(null);
        Devices.start();
        Host.startLauncher();
        Host.run(10000);
        assertTrue(Host.texts(Host.top()).contains("没有发现设备"));
    }

    @Test
    public void aNamelessDeviceDoesNotHideTheFoundList() {
        signedIn(null);
        Devices.addDAir("D.Air", AIR);
        Devices.addDAir("", "AA:BB:CC:DD:EE:09");
        Devices.start();
        Host.startLauncher();
        // The scan stops 8 s after the first match; a nameless result just before it is 8 s old later.
        Host.run(19000);
        List<String> texts = Host.texts(Host.top());
        assertTrue(texts.contains("D.Air") && !texts.contains("没有发现设备"));
    }

    /** onStartCommand stored the new address before connect() compared it. */
    @Test
    public void aSecondPickAfterATimeoutConnectsTheSecondDevice() {
        signedIn(null);
        DAir first = Devices.addDAir("D.Air 1", AIR);
        DAir second = Devices.addDAir("D.Air 2", "AA:BB:CC:DD:EE:03");
        Devices.start();
        Host.startLauncher();
        Host.run(2500);
        first.setPowered(false);
        tap("D.Air 1");
        // The second pick comes 8.5 s after the first, while the first attempt is still
        // unanswered.
        Host.run(8500);
        tap("D.Air 2");
        // Past the 30 s in which the first, unanswered attempt fails.
        Host.run(25000);
        // At 8.5 + 25 = 33.5 s after the first tap, the second D.Air is connected, appType is 1,
        // and its name is the saved one.
        assertEquals(HomeActivity.class, Host.top().getClass());
        assertTrue(second.isConnected());
        assertFalse(first.isConnected());
        assertEquals(1, MyApplication.appContext.appType);
        assertEquals("D.Air 2", SPEngine.getSPEngine().getCurrentConnectionDevice());
    }
}
