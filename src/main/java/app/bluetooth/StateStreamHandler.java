package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

/**
 * Forwards Bluetooth adapter state changes to the event sink while a listener is attached.
 */
class StateStreamHandler implements e.a.a.a.g.StreamHandler {
    final FlutterBluePlugin plugin;

    StateStreamHandler(final FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The sink is set before the receiver is registered, because AdapterStateReceiver writes to
     * plugin.eventSink on every broadcast.
     */
    @Override
    public void a(Object arguments, final e.a.a.a.g.EventSink eventSink) {
        plugin.eventSink = eventSink;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        plugin.activity.registerReceiver(plugin.adapterStateReceiver, filter);
    }

    /**
     * Undoes the other overload; each registration there needs exactly one matching unregister
     * here.
     */
    @Override
    public void a(Object arguments) {
        plugin.eventSink = null;
        plugin.activity.unregisterReceiver(plugin.adapterStateReceiver);
    }
}
