// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.b;

import b.a.a.d.a_2;

/** Notification callback. */
public abstract class e_2 {
    // Subscribed.
    public abstract void c();

    public abstract void a(a_2 failure);

    // A notified value.
    public abstract void a(byte[] value);
}
