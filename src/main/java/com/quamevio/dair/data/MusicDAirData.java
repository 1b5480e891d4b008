/*
 * Keeps the last status frame received from the device as a short array, turns it into typed
 * readings, and builds the 16-byte command frames sent back to it. One shared instance from
 * getInstance holds the state: updateRcvData replaces the whole array, and each getter reads one
 * fixed index of it or combines several. The static RCV_LEN sets both the array size at
 * construction and which frames updateRcvData accepts, so it has to be set before getInstance is
 * first called. Set commands start from generateCMD and then fill a command code at byte 8 and
 * parameters from byte 12 on; the read and version frames are built on their own.
 */
package com.quamevio.dair.data;

/**
 * 数据解析
 */
public class MusicDAirData {
    //接收的数组长度
    public static int RCV_LEN;
    //接收到的状态数组
    short[] mRcvState = new short[RCV_LEN];

    //单例
    private static MusicDAirData instance;

    /**
     * By the time this runs, mRcvState has already been sized from RCV_LEN's value at that moment;
     * if RCV_LEN is still 0, every getter throws ArrayIndexOutOfBoundsException until a longer
     * array is stored.
     */
    private MusicDAirData() {

    }

    /**
     * Creates the instance on first use and returns that same object afterwards, so every caller
     * reads and updates one shared state array.
     */
    public static MusicDAirData getInstance(){
        if (null == instance)
            instance = new MusicDAirData();
        return instance;
    }

    //更新接收到的状态，超过接收长度的数据忽略
    public void updateRcvData(short[] data) {
        // Shorter frames are still stored: with RCV_LEN 19, a 10-element array is accepted, and
        // getters past index 9 then throw. Longer frames are dropped, and the previous state
        // stays.
        if (data.length <= RCV_LEN) {
            // Cloning keeps later writes to the caller's array from changing the stored state.
            mRcvState = data.clone();
        }
    }

    //判断信息差是否统一
    public boolean isSeparation() {
        boolean flag = false;
        // With RCV_LEN 19, true only when indices 0 to 13 are all zero; with 20, only when the
        // last entry is zero. Any other length gives false.
        if (RCV_LEN == 19)
            flag = mRcvState[0] == 0 &&
                    mRcvState[1] == 0 &&
                    mRcvState[2] == 0 &&
                    mRcvState[3] == 0 &&
                    mRcvState[4] == 0 &&
                    mRcvState[5] == 0 &&
                    mRcvState[6] == 0 &&
                    mRcvState[7] == 0 &&
                    mRcvState[8] == 0 &&
                    mRcvState[9] == 0 &&
                    mRcvState[10] == 0 &&
                    mRcvState[11] == 0 &&
                    mRcvState[12] == 0 &&
                    mRcvState[13] == 0;
        else if (RCV_LEN == 20)
            flag = mRcvState[mRcvState.length - 1] == 0;
        return flag;
    }

    //获取RGB
    public int getRGB() {
        // The additions happen before the OR, so r=255, g=128, b=0 gives 0xFF000000 | 0xFF8000 =
        // 0xFFFF8000.
        return 0xff000000 | mRcvState[0] * 65536 + mRcvState[1] * 256 + mRcvState[2];
    }

    //获取星光开关状态
    public boolean getLampSwitch() {
        return mRcvState[3] > 0;
    }

    //获取星光模式
    public short getLampMode() {
        return mRcvState[4];
    }

    //获取雾化开关模式
    public short getAromaSwitchMode() {
        return mRcvState[5];
    }

    //获取雾化剩余时间,秒
    public int getAromaLeftTime() {
        // Indices 6, 7 and 8 hold hours, minutes and seconds: 1, 30 and 5 give 3600 + 1800 + 5 =
        // 5405 seconds.
        return mRcvState[6] * 3600 + mRcvState[7] * 60 + mRcvState[8];
    }

    //获取雾化设置时间
    public int getAromaSetTime() {
        return mRcvState[9];
    }

    //获取供水状态
    public boolean getHaveWater() {
        return mRcvState[10] > 0;
    }

    //获取星光亮度值
    public short getLampBrightness() {
        return mRcvState[11];
    }

    //获取风扇转速值
    public short getFanSpeed() {
        return mRcvState[12];
    }

    public short getWaterHeight() {
        return mRcvState[13];
    }

    //获取温度
    public short getTemperature() {
        return mRcvState[14];
    }

    public short getHumidity() {//湿度
        return mRcvState[15];
    }

    public boolean getAutoHumiditySwitch() {//获取自动加湿开关
        return mRcvState[16] > 0;
    }

    public short getHumidityLowerLimit() {//湿度下限
        return mRcvState[17];
    }

    public short getHumidityUpperLimit() {//湿度上限
        return mRcvState[18];
    }

    //设置星光开关
    public byte[] getLampSwitchCMD(boolean open) {
        // Command code 0x05 goes in byte 8, and byte 12 carries 1 for on or 0 for off.
        byte[] cmd = generateCMD();
        cmd[8] = 0x05;
        if (open) {
            cmd[12] = 0x01;
        } else {
            cmd[12] = 0x00;
        }
        return cmd;
    }

    //星光灯带颜色
    public byte[] getRGBCMD(int color) {// 颜色的uint32的整数。  比如：uint 的颜色值是255，那么char [13 , 14 , 15] = [0 ,0 ,255]
        // Only the low 24 bits are sent, as one byte per channel: 0xFF123456 becomes bytes 13 to
        // 15 = 0x12, 0x34, 0x56, and the top byte is dropped.
        byte[] cmd = generateCMD();
        cmd[8] = 0x06;
        cmd[12] = (byte) 0x0a;
        // 取每个颜色的各自分量写入到命令中
        cmd[13] = (byte) ((color >> 16) & 0xff);
        cmd[14] = (byte) ((color >> 8) & 0xff);
        cmd[15] = (byte) ((color >> 0) & 0xff);
        return cmd;
    }

    //自动变色
    public byte[] getAutoRGBCMD() {
        byte[] cmd = generateCMD();
        cmd[8] = 0x06;
        // Decided by the lamp mode of the last stored state, as getAutoRGB reads it: automatic
        // colour (1) sends 0x00, any other mode 0x01.
        if (mRcvState[4] == 1) {
            cmd[12] = 0x00;
        } else {
            cmd[12] = 0x01;
        }
        cmd[13] = 0x00;
        cmd[14] = 0x00;
        cmd[15] = 0x00;
        return cmd;
    }
    /**
     * Reads the same index 4 as getLampMode; it is true only when that mode equals 1.
     */
    public boolean getAutoRGB() {
        if (mRcvState[4] == 1)
            return true;
        else
            return false;
    }

    //星光灯带模式
    public byte[] getLampModeCMD(byte data) {
        byte[] cmd = generateCMD();
        // Uses the same code 0x06 as getRGBCMD and getAutoRGBCMD, so these frames differ only in
        // byte 12 and, for colour, in bytes 13 to 15.
        cmd[8] = 0x06;
        cmd[12] = data;
        return cmd;
    }

    //星光灯带亮度
    public byte[] getLampBrightnessCMD(byte brightness) {
        byte[] cmd = generateCMD();
        cmd[8] = 0x07;
        cmd[12] = brightness;
        return cmd;
    }

    //设置雾化开关模式
    public byte[] getAromaSwitchModeCMD(byte mode) {
        byte[] cmd = generateCMD();
        cmd[8] = 0x08;
        cmd[12] = mode;
        return cmd;
    }

    //设置雾化时间,单位 min
    public byte[] getAromaTimeCMD(short time) {
        byte[] cmd = generateCMD();
        cmd[8] = 0x09;
        // The cast keeps only the low 8 bits: 300 (0x12C) is sent as 0x2C, which is 44.
        cmd[12] = (byte) time;
        return cmd;
    }

    //设置自动加湿
    public byte[] getAutoHumidityCMD(boolean isOn) {
        byte[] cmd = generateCMD();
        cmd[8] = 0x0A;
        if (isOn) {
            cmd[12] = 0x01;
        } else {
            cmd[12] = 0x00;
        }
        return cmd;
    }

    //自动加湿阈值设置
    public byte[] getAutoHumidityThresholdCMD(byte lower, byte upper) {
        byte[] cmd = generateCMD();
        // Lower limit goes in byte 12 and upper limit in byte 13, and nothing checks that lower is
        // not above upper.
        cmd[8] = 0x0B;
        cmd[12] = lower;
        cmd[13] = upper;
        return cmd;
    }

    //数据复位
    public byte[] getResetCMD() {
        byte[] cmd = generateCMD();
        cmd[8] = 0x0C;
        cmd[12] = 0x00;
        return cmd;
    }

    static byte[] readcmd;

    /**
     * Built once into a static array and then returned as that same array on every call, so a
     * caller that edits the result changes it for every later caller.
     */
    public byte[] getReadInfoCMD() {
        if (null == readcmd) {
            readcmd = new byte[CMD_LEN];
            readcmd[0] = 0x01;
            readcmd[1] = (byte) 0xFE;
            readcmd[2] = 0x00;
            readcmd[3] = 0x00;
            readcmd[4] = 0x51;
            readcmd[5] = 0x04;
            readcmd[6] = (byte) CMD_LEN;
            for (int i = 7; i < readcmd.length; i++) {
                readcmd[i] = 0x00;
            }
        }
        return readcmd;
    }

    //命令长度
    private static final int CMD_LEN = 16;
    private static final int CMD_LAMP_SWITCH = 1;

    //获取命令，第8位命令字和第12位参数由调用者填写
    private byte[] generateCMD() {
        // Each call returns a fresh array, so one caller's command bytes never leak into
        // another's.
        byte[] cmd = new byte[CMD_LEN];
        cmd[0] = 0x01;//{0x01, 0xFE, 0x00, 0x00, 0x53, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmd[1] = (byte) 0xFE;
        cmd[2] = 0x00;
        cmd[3] = 0x00;
        cmd[4] = 0x53;
        cmd[5] = 0x00;
        cmd[6] = (byte) CMD_LEN;//长度
        cmd[7] = 0x00;
        cmd[9] = 0x00;
        cmd[10] = 0x00;
        cmd[11] = 0x00;
        cmd[13] = 0x00;
        cmd[14] = 0x00;
        cmd[15] = 0x00;
        return cmd;
    }

    //读取版本命令
    public byte[] musicVersion() {
        // Allocates a new frame on every call. It differs from the read-info frame only in byte 5
        // (0x06 instead of 0x04).
        return new byte[]{0x01, (byte) 0xFE, 0x00, 0x00, 0x51, 0x06, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    public short getVersion() {
        // Index 9 is also what getAromaSetTime returns, so both read whatever the last stored
        // frame put there.
        return mRcvState[9];
    }

    @Override
    public String toString() {
        // Calls getters up to index 18, so the stored array must have at least 19 entries or this
        // throws.
        String str = "";
        str = "颜色：0x" + Integer.toHexString(getRGB()) + ",LED开关状态:" + getLampSwitch() +
                ",LED模式:" + getLampMode();
        str += "雾化开关模式：" + getAromaSwitchMode() + ",雾化剩余时间:" + getAromaLeftTime() + ",雾化设置时间:" +
                getAromaSetTime();
        str += "水状态:" + getHaveWater() + ",灯光亮度:" + getLampBrightness() + ",风扇转速:" + getFanSpeed();
        str += "温度:" + getTemperature() + ",湿度:" + getHumidity() + ",自动加温开关：" + getAutoHumiditySwitch() + ",下限:"
                + getHumidityLowerLimit() + ",上限:" + getHumidityUpperLimit();
        str += "版本 ：" + getVersion();
        return str;
    }
}
