/*
 * Uses BluetoothTest's signedIn and its recorded events list. The test starts with the adapter
 * off, turns it on with the button, turns it off again and rescans. At the end it reads the
 * bluetooth_state values from the events the app sent, to check that each change was reported once
 * and in order.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.BluetoothOpenActivity;
import com.quamevio.dair.activity.NewScanDeviceActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import device.Devices;
import host.Host;

/** Turning Bluetooth on from the start and from the scan screen's rescan. */
public class BluetoothOnTest extends BluetoothTest {

    @Test
    public void theButtonTurnsBluetoothOnAndTheScanFollows() {
        signedIn(null);
        // Switched off before Devices.start and the launcher, so the launcher goes to
        // BluetoothOpenActivity instead of scanning.
        Devices.setAdapterEnabled(false);
        Devices.start();
        Host.startLauncher();
        Host.run(1500);
        assertEquals(BluetoothOpenActivity.class, Host.top().getClass());
        Host.top().findViewById(R.id.iv_open_bluetooth).performClick();
        Host.run(1500);
        assertTrue(Devices.isAdapterEnabled());
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());

        // The system turns Bluetooth off; rescan asks for it again, and the state receiver,
        // registered once, reports each change once.
        Devices.setAdapterEnabled(false);
        Host.top().findViewById(R.id.btn_scan).performClick();
        Host.run(500);
        assertEquals(BluetoothOpenActivity.class, Host.top().getClass());
        Host.top().findViewById(R.id.iv_open_bluetooth).performClick();
        Host.run(1500);
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
        // Six entries, one per change across the two on-off cycles; a receiver registered twice
        // would double each entry.
        assertEquals(Arrays.asList("11", "12", "13", "10", "11", "12"), states());
    }

    /** The bluetooth_state values of the app's {"fun_id":"bluetooth_state_change"} events. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Object event : events) {
            // Events that are not maps, or that carry another fun_id, are skipped; the state must
            // be a String or the cast throws.
            if (event instanceof Map && "bluetooth_state_change".equals(((Map<?, ?>) event).get("fun_id"))) {
                states.add((String) ((Map<?, ?>) event).get("bluetooth_state"));
            }
        }
        return states;
    }
}
