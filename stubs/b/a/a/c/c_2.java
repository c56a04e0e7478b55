// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.c;

import android.bluetooth.BluetoothDevice;

/** A device, as seen in a scan or as connected. */
public class c_2 {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public c_2(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String a() {
        return device.getName();
    }

    public String b() {
        return device.getAddress();
    }

    public BluetoothDevice d() {
        return device;
    }

    public int e() {
        return rssi;
    }

    // Raw advertisement bytes, or null when there was no scan record.
    public byte[] f() {
        return scanRecord;
    }
}
