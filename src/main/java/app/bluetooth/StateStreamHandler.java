package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import io.flutter.plugin.common.EventChannel;

/**
 * Forwards Bluetooth adapter state changes to the event sink while a listener is attached.
 */
class StateStreamHandler implements EventChannel.StreamHandler {
    final FlutterBluePlugin plugin;

    StateStreamHandler(final FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The sink is set before the receiver is registered, because AdapterStateReceiver writes to
     * plugin.eventSink on every broadcast.
     */
    @Override
    public void onListen(Object arguments, final EventChannel.EventSink eventSink) {
        plugin.eventSink = eventSink;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        plugin.activity.registerReceiver(plugin.adapterStateReceiver, filter);
    }

    /**
     * Undoes onListen; each registration there needs exactly one matching unregister
     * here.
     */
    @Override
    public void onCancel(Object arguments) {
        plugin.eventSink = null;
        plugin.activity.unregisterReceiver(plugin.adapterStateReceiver);
    }
}
