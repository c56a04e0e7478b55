// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.b;

import android.bluetooth.BluetoothGatt;

import b.a.a.c.c_2;
import b.a.a.d.a_2;

/** Connect callback. */
public abstract class b_2 {
    // Connecting started.
    public abstract void a();

    // Connecting failed (after all reconnect tries).
    public abstract void a(c_2 device, a_2 failure);

    // Connected and services discovered.
    public abstract void a(c_2 device, BluetoothGatt gatt, int status);

    // Disconnected; active is true when f() asked for it.
    public abstract void a(boolean active, c_2 device, BluetoothGatt gatt, int status);
}
