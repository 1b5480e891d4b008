/*
 * Describes a Bluetooth device found by a scan: its name, address and signal strength. Two
 * instances are equal when both name and address match, with null equal only to null, and hashCode
 * combines the same two fields. Ordering uses rssi alone.
 */
package com.quamevio.dair.entity;

import java.io.Serializable;

/**
 通过蓝牙扫描到的蓝牙设备
 */
public class DeviceEntity implements Comparable,Serializable{
    public String deviceName;
    public String deviceAddress;
    public int rssi;
    public DeviceEntity() {
    }
    public DeviceEntity(String deviceName) {
        this.deviceName = deviceName;
    }
    public DeviceEntity(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public DeviceEntity(String deviceName, String deviceAddress, int rssi) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceEntity deviceEntity = (DeviceEntity) o;

        if (deviceName != null ? !deviceName.equals(deviceEntity.deviceName) : deviceEntity.deviceName != null)
            return false;
        return deviceAddress != null ? deviceAddress.equals(deviceEntity.deviceAddress) : deviceEntity.deviceAddress == null;
    }

    @Override
    public int hashCode() {
        int result = deviceName != null ? deviceName.hashCode() : 0;
        result = 31 * result + (deviceAddress != null ? deviceAddress.hashCode() : 0);
        return result;
    }

    /**
     * Sorts ascending by rssi, so a device at -80 comes before one at -50; passing anything but a
     * DeviceEntity throws ClassCastException on the cast.
     */
    @Override
    public int compareTo(Object o) {
        return rssi<((DeviceEntity)o).rssi?-1:rssi==((DeviceEntity)o).rssi?0:1;
    }
}
