/*
 * Turns Bluetooth adapter state broadcasts into BluetoothState protobuf messages pushed through
 * plugin.eventSink. Each of the four adapter states maps to one BluetoothState.State value, which
 * is serialized to bytes before sending. plugin.eventSink must be non-null whenever this receiver
 * is registered.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class AdapterStateReceiver extends BroadcastReceiver {
    final FlutterBluePlugin plugin;

    AdapterStateReceiver(FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // If EXTRA_STATE is missing, the value is BluetoothAdapter.ERROR, which falls to
            // default and sends nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.e("FlutterBluePlugin", "onReceive: 蓝牙状态变化" + state);
            switch (state) {
            case BluetoothAdapter.STATE_OFF:
                // btState is declared in this first case and reassigned in the later ones, because
                // all cases share one switch scope.
                Protos.BluetoothState.Builder btState = Protos.BluetoothState.newBuilder();
                btState.setState(Protos.BluetoothState.State.OFF);
                plugin.eventSink.success(btState.build().toByteArray());
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                btState = Protos.BluetoothState.newBuilder();
                btState.setState(Protos.BluetoothState.State.TURNING_OFF);
                plugin.eventSink.success(btState.build().toByteArray());
                break;

            case BluetoothAdapter.STATE_ON:
                btState = Protos.BluetoothState.newBuilder();
                btState.setState(Protos.BluetoothState.State.ON);
                plugin.eventSink.success(btState.build().toByteArray());
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                btState = Protos.BluetoothState.newBuilder();
                btState.setState(Protos.BluetoothState.State.TURNING_ON);
                plugin.eventSink.success(btState.build().toByteArray());
                break;

            // Unknown states, including ERROR, are dropped without an event.
            default:
                break;
            }
        }
    }
}
