/*
 * Starts HomeActivity directly, with the Pro saved as the current device, and waits for the
 * screen's own reconnect. It then cuts the Pro's power and checks that appType and the header move
 * from the connected state (2, connect prompt hidden, header not clickable) to the unconnected one
 * (0, header clickable).
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.home.HomeActivity;

import org.junit.Test;

import device.DAirPro;
import device.Devices;
import host.Host;

/** HomeActivity reconnects the saved device itself, and its header follows the connection. */
public class HomeConnectionTest extends BluetoothTest {

    @Test
    public void homeReconnectsTheSavedDeviceAndTheHeaderFollows() {
        // Only the saved name is set, not a sign-in, because the launcher is skipped and
        // HomeActivity is started directly.
        SPEngine.getSPEngine().setCurrentConnectionDevice("D.Air Pro BLE");
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        Devices.start();
        Host.start(new Intent(Host.app(), HomeActivity.class));
        Host.run(3000);
        View header = Host.top().findViewById(R.id.rl_state);
        assertEquals(2, MyApplication.appContext.appType);
        assertTrue(pro.isConnected());
        assertFalse(Host.top().findViewById(R.id.tv_connect).isShown());
        assertFalse(header.hasOnClickListeners());

        // Power off drops the link; 500 ms lets the disconnect reach the screen.
        pro.setPowered(false);
        Host.run(500);
        assertEquals(0, MyApplication.appContext.appType);
        assertTrue(Host.texts(Host.top()).contains("设备尚未连接"));
        assertTrue(header.hasOnClickListeners());
    }
}
