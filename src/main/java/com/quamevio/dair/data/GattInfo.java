package com.quamevio.dair.data;

import java.util.UUID;

/**
 * Standard GATT identifiers.
 */
public class GattInfo {
    //Client Characteristic Configuration 描述符，写入后开启通知
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
