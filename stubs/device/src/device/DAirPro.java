// Stands in for the physical D.Air Pro (named like "D.Air Pro BLE"; the device MusicBleService
// talks to): a state service whose characteristic notifies (with the 0x2902 descriptor) and a
// command service whose characteristic the app writes (it too takes notifications and has the
// 0x2902 descriptor). It answers the read-state command 51 04, and every command that changes it,
// with the two state frames MusicBleService joins, and 51 06 with the version frame. Its state
// bytes are in the layout MusicDAirData reads. Test scope only.
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.quamevio.dair.data.BleDevUUID;
import com.quamevio.dair.data.GattInfo;

import java.util.List;

public class DAirPro extends StandInDevice {
    /** State length: [0..2] RGB, [3] lamp, [4] lamp mode (1 automatic colour, 0x0A fixed colour),
     *  [5] mist mode (0 off), [6..8] mist time left h/m/s, [9] mist timer minutes, [10] water,
     *  [11] brightness, [12] fan speed, [13] water height, [14] temperature, [15] humidity,
     *  [16] automatic humidifying, [17] humidity lower limit, [18] upper limit, [19] assembled. */
    public static final int STATE_LEN = 20;

    static final int MODE_AUTO_COLOR = 0x01;
    static final int MODE_COLOR = 0x0A;

    private BluetoothGattCharacteristic stateChar;
    private BluetoothGattCharacteristic cmdChar;

    private int color;
    private boolean lampOn;
    private int lampMode;
    private int brightness;
    private int mistMode;
    private int timerMinutes;
    private long mistEndMs;
    private boolean water = true;
    private int temperature = 25;
    private int humidity = 45;
    private boolean autoHumidity;
    private int humidityLower;
    private int humidityUpper;
    private boolean assembled = true;

    /** Use Devices.addDAirPro, which also registers the device. */
    DAirPro(String name, String address) {
        super(name, address);
        reset();
    }

    /** Factory state, also what the reset command 0C restores. */
    private void reset() {
        color = 0xFA8186;
        lampOn = false;
        lampMode = MODE_COLOR;
        brightness = 80;
        mistMode = 0;
        timerMinutes = 180;
        mistEndMs = 0;
        autoHumidity = false;
        humidityLower = 40;
        humidityUpper = 60;
    }

    @Override
    protected void addServices(List<BluetoothGattService> services) {
        BluetoothGattService stateService = new BluetoothGattService(BleDevUUID.MUSIC_STATE_SERV_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        stateChar = new BluetoothGattCharacteristic(BleDevUUID.MUSIC_STATE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        stateChar.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        stateService.addCharacteristic(stateChar);

        BluetoothGattService cmdService = new BluetoothGattService(BleDevUUID.MUSIC_CMD_SERV_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmdChar = new BluetoothGattCharacteristic(BleDevUUID.MUSIC_CMD_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        cmdChar.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        cmdService.addCharacteristic(cmdChar);

        services.add(stateService);
        services.add(cmdService);
    }

    @Override
    protected void onRead(BluetoothGattCharacteristic ch) {
        // Nothing here is read; the state goes out as notifications.
    }

    /**
     * Set commands 01 FE 00 00 53 00 10 .., command at [8], parameter from [12]; read commands
     * 01 FE 00 00 51 04 (state) and 51 06 (version). The answer follows a moment later.
     */
    @Override
    protected void onWrite(BluetoothGattCharacteristic ch, byte[] cmd) {
        if (ch != cmdChar || cmd == null || cmd.length < 16 || cmd[0] != 0x01 || cmd[1] != (byte) 0xFE) {
            return;
        }
        if (cmd[4] == 0x51 && cmd[5] == 0x06) {
            sendLater(versionFrame(), null);
            return;
        }
        if (cmd[4] == 0x53) {
            apply(cmd);
        } else if (!(cmd[4] == 0x51 && cmd[5] == 0x04)) {
            return;
        }
        byte[] state = getStateBytes();
        byte[] header = new byte[20];
        header[0] = 0x01;
        header[1] = (byte) 0xFE;
        header[4] = 0x41;
        header[5] = 0x04;
        header[6] = (byte) (16 + STATE_LEN);
        System.arraycopy(state, 0, header, 16, 4);
        byte[] rest = new byte[STATE_LEN - 4];
        System.arraycopy(state, 4, rest, 0, rest.length);
        sendLater(header, rest);
    }

    private synchronized void apply(byte[] cmd) {
        int param = cmd[12] & 0xff;
        switch (cmd[8]) {
            case 0x05:
                lampOn = param != 0;
                break;
            case 0x06:
                lampMode = param;
                if (param == MODE_COLOR) {
                    color = ((cmd[13] & 0xff) << 16) | ((cmd[14] & 0xff) << 8) | (cmd[15] & 0xff);
                }
                break;
            case 0x07:
                brightness = param;
                break;
            case 0x08:
                if (mistMode == 0 && param != 0) {
                    mistEndMs = now() + timerMinutes * 60000L;
                }
                mistMode = param;
                break;
            case 0x09:
                timerMinutes = param;
                mistEndMs = now() + timerMinutes * 60000L;
                break;
            case 0x0A:
                autoHumidity = param != 0;
                break;
            case 0x0B:
                humidityLower = param;
                humidityUpper = cmd[13] & 0xff;
                break;
            case 0x0C:
                reset();
                break;
            default:
                break;
        }
    }

    /** 01 FE 00 00 41 06 10 00, then the version bytes [8..15] (model "PA", 0x2018, 1.2). */
    private static byte[] versionFrame() {
        return new byte[]{0x01, (byte) 0xFE, 0x00, 0x00, 0x41, 0x06, 0x10, 0x00,
                0x18, 0x20, 'A', 'P', 0x02, 0x01, 0x00, 0x00};
    }

    /** Notifies first, then second (if any), on the main looper. */
    private void sendLater(final byte[] first, final byte[] second) {
        post(new Runnable() {
            @Override
            public void run() {
                notifyValue(stateChar, first);
                if (second != null) {
                    notifyValue(stateChar, second);
                }
            }
        }, 50);
    }

    /** Sends these frames as notifications of the state characteristic, as other firmware would. */
    public void sendFrames(final byte[]... frames) {
        post(new Runnable() {
            @Override
            public void run() {
                for (byte[] frame : frames) {
                    notifyValue(stateChar, frame);
                }
            }
        }, 50);
    }

    /** Pushes the current state to the app now, as after a read-state command. */
    public void sendState() {
        onWrite(cmdChar, new byte[]{0x01, (byte) 0xFE, 0x00, 0x00, 0x51, 0x04, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /** The state as MusicDAirData stores it. */
    public synchronized byte[] getStateBytes() {
        int rgb = getColor();
        int left = getSecondsLeft();
        byte[] state = new byte[STATE_LEN];
        state[0] = (byte) (rgb >> 16);
        state[1] = (byte) (rgb >> 8);
        state[2] = (byte) rgb;
        state[3] = (byte) (lampOn ? 1 : 0);
        state[4] = (byte) lampMode;
        state[5] = (byte) mistMode;
        state[6] = (byte) (left / 3600);
        state[7] = (byte) (left / 60 % 60);
        state[8] = (byte) (left % 60);
        state[9] = (byte) timerMinutes;
        state[10] = (byte) (water ? 1 : 0);
        state[11] = (byte) brightness;
        state[12] = (byte) (mistMode > 0 && water ? 2 : 0);
        state[13] = (byte) (water ? 60 : 0);
        state[14] = (byte) temperature;
        state[15] = (byte) humidity;
        state[16] = (byte) (autoHumidity ? 1 : 0);
        state[17] = (byte) humidityLower;
        state[18] = (byte) humidityUpper;
        state[19] = (byte) (assembled ? 1 : 0);
        return state;
    }

    public synchronized boolean isLampOn() {
        return lampOn;
    }

    /** Lamp colour 0xRRGGBB; in automatic colour mode it changes every 2 s. */
    public synchronized int getColor() {
        return lampMode == MODE_AUTO_COLOR ? autoColor() : color;
    }

    public synchronized boolean isAutoColor() {
        return lampMode == MODE_AUTO_COLOR;
    }

    public synchronized int getLampMode() {
        return lampMode;
    }

    public synchronized int getBrightness() {
        return brightness;
    }

    /** 0 off, 1 on, 2 aroma, 3 moisturising, 4 humidifying. */
    public synchronized int getMistMode() {
        return mistMode;
    }

    public synchronized boolean isMistOn() {
        return mistMode > 0;
    }

    public synchronized int getTimerMinutes() {
        return timerMinutes;
    }

    /** Mist time left in seconds; 0 while the mist is off. */
    public synchronized int getSecondsLeft() {
        return mistMode > 0 ? secondsLeft(mistEndMs) : 0;
    }

    public synchronized boolean hasWater() {
        return water;
    }

    public synchronized void setWater(boolean water) {
        this.water = water;
    }

    public synchronized boolean isAutoHumidity() {
        return autoHumidity;
    }

    /** false: the device reports itself taken apart (the app then refuses lamp and mist). */
    public synchronized void setAssembled(boolean assembled) {
        this.assembled = assembled;
    }

    public synchronized void setClimate(int temperature, int humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }
}
