// Stands in for the physical D.Air aroma lamp (the device BluetoothLeService talks to): device
// information service with the firmware revision, aroma service with a state characteristic the
// app reads and a command characteristic it writes, OAD and connection control services. Its
// state bytes are in the layout AromaLampData reads; each command changes them. Test scope only.
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.quamevio.dair.data.BleDevUUID;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class DAir extends StandInDevice {
    /** Length of the state value: [0..2] RGB, [3] lamp, [4] automatic colour, [5] mist,
     *  [6..8] mist time left h/m/s, [9] mist timer minutes, [10] water, [11] battery, [12] charging. */
    public static final int STATE_LEN = 13;

    static final int CMD_LAMP_SWITCH = 0x01;
    static final int CMD_AROMA_SWITCH = 0x02;
    static final int CMD_AUTO_RGB = 0x03;
    static final int CMD_RGB = 0x04;
    static final int CMD_AROMA_TIMER = 0x05;

    private BluetoothGattCharacteristic stateChar;
    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic fwChar;

    private int color = 0xFA8186;
    private boolean lampOn;
    private boolean autoColor;
    private boolean mistOn;
    private int timerMinutes = 180;
    private long mistEndMs;
    private boolean water = true;
    private int battery = 80;
    private boolean charging;
    private String firmware = "1.0.3";

    /** Use Devices.addDAir, which also registers the device. */
    DAir(String name, String address) {
        super(name, address);
    }

    @Override
    protected void addServices(List<BluetoothGattService> services) {
        BluetoothGattService info = new BluetoothGattService(BleDevUUID.UUID_INFO_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fwChar = new BluetoothGattCharacteristic(BleDevUUID.UUID_INFO_FW,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.addCharacteristic(fwChar);

        BluetoothGattService aroma = new BluetoothGattService(BleDevUUID.UUID_AROMA_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        stateChar = new BluetoothGattCharacteristic(BleDevUUID.UUID_AROMA_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        cmdChar = new BluetoothGattCharacteristic(BleDevUUID.UUID_AROMA_CMD,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        aroma.addCharacteristic(stateChar);
        aroma.addCharacteristic(cmdChar);

        services.add(info);
        services.add(aroma);
        services.add(new BluetoothGattService(BleDevUUID.OAD_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        services.add(new BluetoothGattService(BleDevUUID.CC_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        onRead(stateChar);
        onRead(fwChar);
    }

    @Override
    protected synchronized void onRead(BluetoothGattCharacteristic ch) {
        if (ch == stateChar) {
            ch.setValue(getStateBytes());
        } else if (ch == fwChar) {
            // The firmware revision ends with a 0 byte, which the reader drops.
            byte[] text = firmware.getBytes(StandardCharsets.US_ASCII);
            byte[] value = new byte[text.length + 1];
            System.arraycopy(text, 0, value, 0, text.length);
            ch.setValue(value);
        }
    }

    /**
     * Frame 01 FE 00 00 53 00 10 .., command at [8], parameter from [12]. Lamp, mist and
     * automatic colour commands toggle.
     */
    @Override
    protected synchronized void onWrite(BluetoothGattCharacteristic ch, byte[] cmd) {
        if (ch != cmdChar || cmd == null || cmd.length < 16 || cmd[0] != 0x01 || cmd[1] != (byte) 0xFE || cmd[4] != 0x53) {
            return;
        }
        switch (cmd[8]) {
            case CMD_LAMP_SWITCH:
                lampOn = !lampOn;
                break;
            case CMD_AROMA_SWITCH:
                mistOn = !mistOn;
                if (mistOn) {
                    mistEndMs = now() + timerMinutes * 60000L;
                }
                break;
            case CMD_AUTO_RGB:
                autoColor = !autoColor;
                break;
            case CMD_RGB:
                color = ((cmd[12] & 0xff) << 16) | ((cmd[13] & 0xff) << 8) | (cmd[14] & 0xff);
                autoColor = false;
                break;
            case CMD_AROMA_TIMER:
                timerMinutes = cmd[12] & 0xff;
                if (mistOn) {
                    mistEndMs = now() + timerMinutes * 60000L;
                }
                break;
            default:
                break;
        }
    }

    /** The state value as the app reads it. */
    public synchronized byte[] getStateBytes() {
        int rgb = getColor();
        int left = getSecondsLeft();
        byte[] state = new byte[STATE_LEN];
        state[0] = (byte) (rgb >> 16);
        state[1] = (byte) (rgb >> 8);
        state[2] = (byte) rgb;
        state[3] = (byte) (lampOn ? 1 : 0);
        state[4] = (byte) (autoColor ? 1 : 0);
        state[5] = (byte) (mistOn ? 1 : 0);
        state[6] = (byte) (left / 3600);
        state[7] = (byte) (left / 60 % 60);
        state[8] = (byte) (left % 60);
        state[9] = (byte) timerMinutes;
        state[10] = (byte) (water ? 1 : 0);
        state[11] = (byte) battery;
        state[12] = (byte) (charging ? 1 : 0);
        return state;
    }

    public synchronized boolean isLampOn() {
        return lampOn;
    }

    /** The lamp switched on the device itself, not by the app. */
    public synchronized void setLampOn(boolean on) {
        lampOn = on;
    }

    /** Lamp colour 0xRRGGBB; in automatic colour mode it changes every 2 s. */
    public synchronized int getColor() {
        return autoColor ? autoColor() : color;
    }

    public synchronized boolean isAutoColor() {
        return autoColor;
    }

    public synchronized boolean isMistOn() {
        return mistOn;
    }

    public synchronized int getTimerMinutes() {
        return timerMinutes;
    }

    /** Mist time left in seconds; 0 while the mist is off. */
    public synchronized int getSecondsLeft() {
        return mistOn ? secondsLeft(mistEndMs) : 0;
    }

    public synchronized boolean hasWater() {
        return water;
    }

    public synchronized void setWater(boolean water) {
        this.water = water;
    }

    public synchronized int getBattery() {
        return battery;
    }

    /** level 0..100. */
    public synchronized void setBattery(int level, boolean charging) {
        this.battery = level;
        this.charging = charging;
    }

    public synchronized boolean isCharging() {
        return charging;
    }

    public synchronized void setFirmware(String firmware) {
        this.firmware = firmware;
    }
}
