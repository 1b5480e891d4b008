/*
 * Keeps the device's last reported state and builds its command frames. updateRcvData replaces the
 * whole state array at once, and each getter decodes one or more bytes from it. Each command
 * getter starts from the same fixed header and fills in the command byte and parameters. One
 * shared instance is used through getInstance.
 */
package com.quamevio.dair.data;

/**
 * D.Air 数据解析. The state characteristic holds RCV_LEN bytes, each widened to 0..255 by the
 * reader: [0..2] RGB, [3] lamp switch, [4] automatic RGB, [5] aroma switch, [6..8] aroma time left
 * as hours, minutes, seconds, [9] aroma timer in minutes, [10] water, [11] battery level 0..100,
 * [12] charging. Commands use the 16-byte frame of MusicDAirData, command byte at [8] and
 * parameter from [12]. The lamp, aroma and automatic RGB commands carry no state: each one
 * toggles, so callers send them only when the reported state differs from the wanted one.
 */
public class AromaLampData {
    //接收的数组长度
    public static final int RCV_LEN = 13;
    //低电量阈值
    private static final int LOW_BATTERY_LEVEL = 20;
    //接收到的状态数组
    short[] mRcvState = new short[RCV_LEN];
    //固件版本
    private String fwversion;

    //单例
    private static AromaLampData instance;

    private AromaLampData() {

    }

    public static AromaLampData getInstance() {
        if (null == instance)
            instance = new AromaLampData();
        return instance;
    }

    //更新接收到的状态，长度不足的数据忽略
    public void updateRcvData(short[] data) {
        // A shorter array is dropped and the previous state kept; a longer one is stored whole,
        // with only the first RCV_LEN entries read. The clone keeps the caller's later writes out.
        if (data.length >= RCV_LEN) {
            mRcvState = data.clone();
        }
    }

    //获取RGB
    public int getRGB() {
        // Example: bytes 255, 0 and 128 give 0xFFFF0080, with alpha always 0xFF.
        return 0xff000000 | (mRcvState[0] << 16) | (mRcvState[1] << 8) | mRcvState[2];
    }

    //获取星光开关状态
    public boolean getLampSwitch() {
        return mRcvState[3] > 0;
    }

    //获取自动变色状态
    public boolean getAutoRGB() {
        return mRcvState[4] > 0;
    }

    //获取雾化开关状态
    public boolean getAromaSwitch() {
        return mRcvState[5] > 0;
    }

    //获取雾化剩余时间,秒
    public int getLeftTime() {
        // Example: 1, 2 and 3 at [6..8] give 3723 seconds.
        return mRcvState[6] * 3600 + mRcvState[7] * 60 + mRcvState[8];
    }

    //获取雾化设置时间,分钟
    public int getAromaTimer() {
        return mRcvState[9];
    }

    //获取供水状态
    public boolean getHaveWater() {
        return mRcvState[10] > 0;
    }

    //获取电池电量 0..100
    public int getBatteryLevel() {
        return mRcvState[11];
    }

    //是否正在充电
    public boolean getBatteryCharge() {
        return mRcvState[12] > 0;
    }

    //是否低电量
    public boolean isLowBattery() {
        // Before any update the array is all zero, so this reports low battery until the first
        // state arrives. A level of 19 is low; 20 is not.
        return getBatteryLevel() < LOW_BATTERY_LEVEL;
    }

    public String getFwversion() {
        return fwversion;
    }

    public void setFwversion(String fwversion) {
        this.fwversion = fwversion;
    }

    //星光开关，切换
    public byte[] getLampSwitchCMD() {
        byte[] cmd = generateCMD();
        // Each call builds a fresh frame, so callers may change the returned array.
        cmd[8] = CMD_LAMP_SWITCH;
        return cmd;
    }

    //雾化开关，切换
    public byte[] getAromaSwitchCMD() {
        byte[] cmd = generateCMD();
        cmd[8] = CMD_AROMA_SWITCH;
        return cmd;
    }

    //自动变色，切换
    public byte[] getAutoRGBCMD() {
        byte[] cmd = generateCMD();
        cmd[8] = CMD_AUTO_RGB;
        return cmd;
    }

    //星光颜色，alpha 不发送: 0xFF00FF80 发送 00 FF 80
    public byte[] getRGBCMD(int color) {
        byte[] cmd = generateCMD();
        cmd[8] = CMD_RGB;
        cmd[12] = (byte) ((color >> 16) & 0xff);
        cmd[13] = (byte) ((color >> 8) & 0xff);
        cmd[14] = (byte) (color & 0xff);
        return cmd;
    }

    //设置雾化时间,单位 min
    public byte[] getAromaTimerCMD(int minute) {
        byte[] cmd = generateCMD();
        cmd[8] = CMD_AROMA_TIMER;
        // Only the low eight bits are sent: 30 goes as 30, and 300 goes as 44.
        cmd[12] = (byte) minute;
        return cmd;
    }

    //命令长度
    private static final int CMD_LEN = 16;
    private static final byte CMD_LAMP_SWITCH = 0x01;
    private static final byte CMD_AROMA_SWITCH = 0x02;
    private static final byte CMD_AUTO_RGB = 0x03;
    private static final byte CMD_RGB = 0x04;
    private static final byte CMD_AROMA_TIMER = 0x05;

    //获取命令，第8位命令字和第12位起的参数由调用者填写
    private byte[] generateCMD() {
        // Bytes not set here stay zero, including the command byte and the parameters until the
        // caller fills them.
        byte[] cmd = new byte[CMD_LEN];
        cmd[0] = 0x01;//{0x01, 0xFE, 0x00, 0x00, 0x53, 0x00, 0x10, 0x00, ...}
        cmd[1] = (byte) 0xFE;
        cmd[4] = 0x53;
        cmd[6] = (byte) CMD_LEN;//长度
        return cmd;
    }
}
