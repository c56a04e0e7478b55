// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.b;

import b.a.a.d.a_2;

/** Write callback. */
public abstract class k {
    // Chunk number current (1-based) of total was confirmed.
    public abstract void a(int current, int total, byte[] justWritten);

    public abstract void a(a_2 failure);
}
