/*
 * Connects a saved D.Air through the launcher and counts the app's data-read broadcasts, checking
 * that they come about once a second after three connectivity broadcasts. It also checks that the
 * battery state set on the device reaches AromaLampData, and that each connectivity broadcast
 * posted one net_change event carrying the mobile-network state.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.service.NetworkChangeReceiver;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import device.DAir;
import device.Devices;
import host.Host;

/** NetworkChangeReceiver, started by the connectivity broadcast, reads the device each second. */
public class PollingTest extends BluetoothTest {

    @Test
    public void theDeviceIsReadEachSecond() {
        signedIn("D.Air");
        DAir air = Devices.addDAir("D.Air", AIR);
        Devices.start();
        Host.startLauncher();
        Host.run(3000);
        final AtomicInteger reads = new AtomicInteger();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reads.incrementAndGet();
            }
        }, new IntentFilter("com.quamevio.aromalamp.ble.ACTION_DATA_READ"));
        // As the system does at the start and on two network changes.
        for (int i = 0; i < 3; i++) {
            Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        Host.run(500);
        air.setBattery(15, true);
        // Reads from before the battery change, and from starting the poller, are dropped, so the
        // count covers only the measured window.
        reads.set(0);
        long start = System.currentTimeMillis();
        Host.run(3000);
        // Wall-clock seconds around Host.run. The ±1 allows a read at either edge of the window,
        // and a count near 3, rather than one per broadcast each second, shows that three
        // broadcasts still leave one read per second.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        assertEquals(15, AromaLampData.getInstance().getBatteryLevel());
        assertTrue(AromaLampData.getInstance().getBatteryCharge());
        assertTrue(reads.get() + " reads in " + seconds + " s", Math.abs(reads.get() - seconds) <= 1);
        int netChanges = 0;
        for (Object event : events) {
            if (event instanceof EventEntity && "net_change".equals(((EventEntity) event).key)) {
                assertEquals(NetworkChangeReceiver.STATE_MOBILE_NETWORK, ((EventEntity) event).value);
                netChanges++;
            }
        }
        assertEquals(3, netChanges);
    }
}
