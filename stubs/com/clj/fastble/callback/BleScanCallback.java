// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan callback. */
public abstract class BleScanCallback {
    // The scan started (true) or could not start (false).
    public abstract void onScanStarted(boolean started);

    // A device was seen.
    public abstract void onScanning(BleDevice device);

    // The scan ended; every device seen, one per address.
    public abstract void onScanFinished(List<BleDevice> seen);
}
