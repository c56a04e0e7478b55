// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device, as seen in a scan or as connected. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * This stub has no null check, so a null device throws here; FastBle's getName and getMac
     * return null instead.
     */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    // Raw advertisement bytes, or null when there was no scan record.
    public byte[] getScanRecord() {
        return scanRecord;
    }
}
