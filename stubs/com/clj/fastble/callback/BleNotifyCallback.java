// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notification callback. */
public abstract class BleNotifyCallback {
    // Subscribed.
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException failure);

    // A notified value.
    public abstract void onCharacteristicChanged(byte[] value);
}
