// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.b;

import b.a.a.c.c_2;

import java.util.List;

/** Scan callback. */
public abstract class i {
    // The scan started (true) or could not start (false).
    public abstract void a(boolean started);

    // A device was seen.
    public abstract void a(c_2 device);

    // The scan ended; every device seen, one per address.
    public abstract void a(List<c_2> seen);
}
