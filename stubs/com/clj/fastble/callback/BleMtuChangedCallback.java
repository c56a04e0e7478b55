// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** MTU request callback. */
public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException failure);

    public abstract void onMtuChanged(int mtu);
}
