/*
 * Drives BluetoothLeService and MusicBleService directly against devices added to Devices, without
 * the launcher. connect starts a service with the device address and waits 2.5 s; after that,
 * commands built by AromaLampData or MusicDAirData go out through sendAppCMD, and the devices'
 * replies are parsed back into those same data singletons. Further tests check that Pro
 * notifications split over several frames are joined by the header's length byte, and that a
 * dropped link closes its GATT client. The last two check which service the scan screen and the
 * start pick for each device name.
 */
package com.quamevio.dair.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;

import org.junit.Test;

import java.util.Arrays;

import device.DAir;
import device.DAirPro;
import device.Devices;
import host.Host;

/** The rules the other tests rest on: state parse, command bytes, frame reassembly, the appType decision. */
public class ProtocolTest extends BluetoothTest {

    private static void connect(Class<?> service, String address) {
        // The address extra tells the service which device to open; 2.5 s lets the connection come
        // up before any command is sent.
        Host.app().startService(new Intent(Host.app(), service).putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", address));
        Host.run(2500);
    }

    @Test
    public void theDAirTakesItsCommandsAndItsStateIsRead() {
        DAir air = Devices.addDAir("D.Air", AIR);
        air.setBattery(15, true);
        air.setWater(false);
        connect(BluetoothLeService.class, AIR);
        BluetoothLeService service = BluetoothLeService.getInstance();
        AromaLampData data = AromaLampData.getInstance();
        service.sendAppCMD(data.getLampSwitchCMD());
        service.sendAppCMD(data.getRGBCMD(0xFF00FF80));
        service.sendAppCMD(data.getAromaTimerCMD(30));
        service.sendAppCMD(data.getAromaSwitchCMD());
        // No Host.run comes between the sends and these checks, so the D.Air has applied each
        // command by the time sendAppCMD returns.
        assertTrue(air.isLampOn() && air.isMistOn());
        // The device keeps only the low 24 bits: 0xFF00FF80 reaches it as 0x00FF80, and getRGB
        // below gives the value back with alpha 0xFF.
        assertEquals(0x00FF80, air.getColor());
        assertEquals(30, air.getTimerMinutes());

        service.readCharacteristic();
        // Battery 15 while charging counts as low; the lamp and the mist are on from the commands
        // above.
        assertTrue(data.getLampSwitch() && data.getAromaSwitch() && data.getBatteryCharge() && data.isLowBattery());
        assertEquals(0xFF00FF80, data.getRGB());
        assertEquals(30, data.getAromaTimer());
        // 30 min is 1800 s. The remaining time may already have counted down a few seconds, so
        // anything above 1790 passes.
        assertTrue(data.getLeftTime() > 1790 && data.getLeftTime() <= 1800);
        assertFalse(data.getHaveWater());
        assertEquals(15, data.getBatteryLevel());
        assertEquals("1.0.3", data.getFwversion());
        service.sendAppCMD(data.getAutoRGBCMD());
        service.readCharacteristic();
        assertTrue(air.isAutoColor() && data.getAutoRGB());
    }

    @Test
    public void theProTakesItsCommandsAndAnswersWithItsState() {
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        connect(MusicBleService.class, PRO);
        MusicBleService service = MusicBleService.getInstance();
        MusicDAirData data = MusicDAirData.getInstance();
        service.sendAppCMD(data.getLampSwitchCMD(true));
        service.sendAppCMD(data.getRGBCMD(0xFF00FF80));
        service.sendAppCMD(data.getLampBrightnessCMD((byte) 40));
        service.sendAppCMD(data.getAromaTimeCMD((short) 60));
        service.sendAppCMD(data.getAromaSwitchModeCMD((byte) 2));
        service.sendAppCMD(data.getAutoHumidityCMD(true));
        service.sendAppCMD(data.getAutoHumidityThresholdCMD((byte) 30, (byte) 70));
        // The Pro answers through notifications, so its state can be read only after the looper
        // has run for 300 ms.
        Host.run(300);
        assertTrue(pro.isLampOn() && data.getLampSwitch() && data.getAutoHumiditySwitch());
        assertEquals(0xFF00FF80, data.getRGB());
        assertEquals(40, data.getLampBrightness());
        assertEquals(60, data.getAromaSetTime());
        assertEquals(2, data.getAromaSwitchMode());
        // 60 min is 3600 s, with up to 10 s of countdown allowed.
        assertTrue(data.getAromaLeftTime() > 3590 && data.getAromaLeftTime() <= 3600);
        assertEquals(30, data.getHumidityLowerLimit());
        assertEquals(70, data.getHumidityUpperLimit());
        // Temperature and separation were never sent; they come from the Pro's own state in its
        // answer.
        assertEquals(25, data.getTemperature());
        assertFalse(data.isSeparation());
    }

    @Test
    public void proFramesAreJoined() {
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        connect(MusicBleService.class, PRO);
        // A one-element array, so the anonymous receiver can store the last joined payload.
        final byte[][] joined = new byte[1][];
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                joined[0] = intent.getByteArrayExtra("com.quamevio.aromalamp.ble.EXTRA_DATA");
            }
        }, new IntentFilter("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE"));
        MusicDAirData data = MusicDAirData.getInstance();
        // RCV_LEN is static and changes with each header frame, so its value is checked both
        // before and after.
        assertEquals(20, MusicDAirData.RCV_LEN);

        // A header frame of length 0x23 (19 values, the first 4 in it) and the 15 that follow.
        byte[] head = {0x01, (byte) 0xFE, 0, 0, 0x41, 0x04, 0x23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 1};
        byte[] rest = {0, 2, 0, 1, 0, 30, 1, 50, 0, 0, 26, 40, 0, 0, 0};
        pro.sendFrames(head, rest);
        Host.run(200);
        assertEquals(19, MusicDAirData.RCV_LEN);
        // The joined payload is the 20-byte header followed by the 15 bytes after it: 35 in all,
        // the header's length byte 0x23.
        byte[] expected = Arrays.copyOf(head, 35);
        System.arraycopy(rest, 0, expected, 20, 15);
        assertArrayEquals(expected, joined[0]);
        assertEquals(0xFF010203, data.getRGB());
        assertEquals(26, data.getTemperature());

        // A follow-up frame with no header before it is dropped.
        joined[0] = null;
        // Sixteen zero bytes with no header pending: nothing is broadcast, and the RGB stays as it
        // was.
        pro.sendFrames(new byte[16]);
        Host.run(200);
        assertEquals(null, joined[0]);
        assertEquals(0xFF010203, data.getRGB());

        // The version frame, then the device's own 0x24 answer to the read command.
        MusicBleService.getInstance().sendAppCMD(data.musicVersion());
        MusicBleService.getInstance().sendReadCMD();
        Host.run(300);
        assertEquals("PA2018_1.2", SPEngine.getSPEngine().getMusicVersionCode());
        assertEquals(20, MusicDAirData.RCV_LEN);
        // As with 0x23 above, the answer's length byte 0x24 gives a joined payload of 36 bytes,
        // and RCV_LEN reads 20 again.
        assertEquals(36, joined[0].length);
        assertEquals(0xFFFA8186, data.getRGB());
    }

    /** Each reconnect opens a new GATT client, so a link the device drops must release its own. */
    @Test
    public void aDroppedLinkReleasesItsClient() {
        DAir air = Devices.addDAir("D.Air", AIR);
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", PRO);
        connect(BluetoothLeService.class, AIR);
        connect(MusicBleService.class, PRO);
        // The GATT clients are taken while the links are up, so the check is made on the same
        // objects the drop must close.
        BluetoothGatt airGatt = BluetoothLeService.getBtGatt();
        BluetoothGatt proGatt = MusicBleService.getBtGatt();
        air.dropConnections();
        pro.dropConnections();
        Host.run(200);
        assertTrue(shadowOf(airGatt).isClosed());
        assertTrue(shadowOf(proGatt).isClosed());
    }

    /** The scan screen takes a name with "pro" and "ble" for a Pro; the start takes "pro" alone. */
    @Test
    public void theNameChoosesTheService() {
        signedIn(null);
        Devices.addDAir("D.Air", AIR);
        Devices.addDAirPro("D.Air Pro", PRO);
        Devices.addDAirPro("D.Air Pro BLE", "AA:BB:CC:DD:EE:03");
        Devices.start();
        Host.startLauncher();
        Host.run(2500);
        String[] services = new String[3];
        String[] names = {"D.Air", "D.Air Pro", "D.Air Pro BLE"};
        for (int i = 0; i < 3; i++) {
            tap(names[i]);
            // getNextStartedService takes the oldest start off Robolectric's queue, so each tap is
            // paired with the service that tap started.
            services[i] = shadowOf(Host.app()).getNextStartedService().getComponent().getShortClassName();
        }
        assertEquals("[.service.BluetoothLeService, .service.BluetoothLeService, .service.MusicBleService]", Arrays.toString(services));
    }

    @Test
    public void theStartTakesAProNameForAPro() {
        signedIn("D.Air Pro");
        DAirPro pro = Devices.addDAirPro("D.Air Pro", PRO);
        Devices.start();
        Host.startLauncher();
        Host.run(4000);
        // The saved name has no "ble", yet the start connects the Pro and sets appType 2, the
        // value the other Pro tests expect.
        assertTrue(pro.isConnected());
        assertEquals(2, MyApplication.appContext.appType);
    }
}
