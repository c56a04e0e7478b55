// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/** Connect callback. */
public abstract class BleGattCallback {
    // Connecting started.
    public abstract void onStartConnect();

    // Connecting failed (after all reconnect tries).
    public abstract void onConnectFail(BleDevice device, BleException failure);

    // Connected and services discovered.
    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    // Disconnected; active is true when disconnect() asked for it.
    public abstract void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status);
}
