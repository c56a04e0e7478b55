// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Write callback. */
public abstract class BleWriteCallback {
    // Chunk number current (1-based) of total was confirmed.
    public abstract void onWriteSuccess(int current, int total, byte[] justWritten);

    public abstract void onWriteFailure(BleException failure);
}
