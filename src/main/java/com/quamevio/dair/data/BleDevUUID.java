/*
 * Constants only: each UUID names a GATT service or a characteristic. A characteristic can be
 * found only inside its own service, so each characteristic here is meant to be looked up under
 * the service declared just above it. The D.Air and the D.Air Pro use separate services, so code
 * that talks to a device picks the set that matches its model.
 */
package com.quamevio.dair.data;

import java.util.UUID;

/**
 * GATT services and characteristics of the two devices. D.Air: device information (firmware
 * revision), aroma service with a state characteristic (read) and a command characteristic
 * (write), OAD and connection control services. D.Air Pro: a state service whose characteristic
 * notifies, and a command service.
 */
public class BleDevUUID {
    //设备信息服务，固件版本
    public static final UUID UUID_INFO_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_INFO_FW = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    //香薰灯数据服务
    public static final UUID UUID_AROMA_SERV = UUID.fromString("d41a0001-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    //状态，读
    public static final UUID UUID_AROMA_STATE = UUID.fromString("d41a0002-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    //命令，写
    public static final UUID UUID_AROMA_CMD = UUID.fromString("d41a0003-7c3e-4f6b-a5e2-90b1c8f3e7d2");

    //OAD服务
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("d41a0010-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    //连接控制服务
    public static final UUID CC_SERVICE_UUID = UUID.fromString("d41a0020-7c3e-4f6b-a5e2-90b1c8f3e7d2");

    //D.Air Pro 状态服务，通知
    public static final UUID MUSIC_STATE_SERV_UUID = UUID.fromString("d41a0101-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    /**
     * Its notifications start only after the CLIENT_CHARACTERISTIC_CONFIG descriptor from GattInfo
     * has been written on this characteristic.
     */
    public static final UUID MUSIC_STATE_CHAR_UUID = UUID.fromString("d41a0102-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    //D.Air Pro 命令服务，写
    public static final UUID MUSIC_CMD_SERV_UUID = UUID.fromString("d41a0103-7c3e-4f6b-a5e2-90b1c8f3e7d2");
    public static final UUID MUSIC_CMD_CHAR_UUID = UUID.fromString("d41a0104-7c3e-4f6b-a5e2-90b1c8f3e7d2");
}
