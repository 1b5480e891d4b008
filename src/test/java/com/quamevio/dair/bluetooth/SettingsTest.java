/*
 * Starts the launcher with the Pro saved, waits for HomeActivity, and turns the lamp on from its
 * control screen. From the settings it then confirms a reset, which turns the lamp off. It then
 * confirms a disconnect, which ends the link, clears MusicBleService's instance, appType and the
 * saved device, shows the connect prompt, and posts event_reset and disconnect on the EventBus.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DAirPro;
import device.Devices;
import host.Host;

/** The settings' Pro reset and disconnect. */
public class SettingsTest extends BluetoothTest {

    @Test
    public void resetAndDisconnectThePro() {
        signedIn("D.Air Pro BLE");
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        Devices.start();
        Host.startLauncher();
        Host.run(3000);
        // The Pro is connected once its first notification comes, at times a little after 3 s.
        for (int i = 0; i < 20 && !(Host.top() instanceof HomeActivity); i++) {
            Host.run(250);
        }
        // home is kept because the lamp button opens another screen on top; the settings views
        // below are still found in this activity.
        Activity home = Host.top();
        home.findViewById(R.id.iv_kaideng).performClick();
        Host.run(500);
        assertTrue(pro.isLampOn());
        Host.top().onBackPressed();
        Host.run(500);
        assertEquals(HomeActivity.class, Host.top().getClass());

        home.findViewById(R.id.iv_set).performClick();
        Host.run(500);
        home.findViewById(R.id.tv_defaultSet).performClick();
        // Each dialog's right button confirms; getLatestDialog is the dialog the tap just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_right).performClick();
        Host.run(500);
        assertFalse(pro.isLampOn());

        home.findViewById(R.id.btn_disconnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_right).performClick();
        Host.run(1500);
        assertFalse(pro.isConnected());
        assertNull(MusicBleService.getInstance());
        assertEquals(0, MyApplication.appContext.appType);
        assertNull(SPEngine.getSPEngine().getCurrentConnectionDevice());
        assertTrue(home.findViewById(R.id.tv_connect).isShown());
        List<String> keys = new ArrayList<>();
        for (Object event : events) {
            // Events that are not EventEntity add null, so only the keys count; containsAll
            // ignores order and any other keys.
            keys.add(event instanceof EventEntity ? ((EventEntity) event).key : null);
        }
        assertTrue(keys.containsAll(Arrays.asList("event_reset", "disconnect")));
    }
}
