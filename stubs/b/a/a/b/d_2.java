// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.b;

import b.a.a.d.a_2;

/** MTU request callback. */
public abstract class d_2 {
    public abstract void a(a_2 failure);

    public abstract void a(int mtu);
}
