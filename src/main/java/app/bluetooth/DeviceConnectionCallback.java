package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.google.protobuf.MessageLite;

/**
 * Sends connection state codes: 1 when connecting starts, 2 on success, 0 on failure and on any
 * disconnect.
 */
class DeviceConnectionCallback extends b.a.a.b.b_2 {
        final FlutterBluePlugin plugin;
        final BluetoothDevice device;

        DeviceConnectionCallback(FlutterBluePlugin plugin, BluetoothDevice device) {
            this.plugin = plugin;
            this.device = device;
        }

        @Override
        public void a() {
            Log.e("FlutterBluePlugin", "onStartConnect: ");
            MessageLite deviceState = ProtoConverter.toDeviceState(device, 1);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }

        @Override
        public void a(b.a.a.c.c_2 device, b.a.a.d.a_2 exception) {
            Log.e("FlutterBluePlugin", "onConnectFail: " + exception.toString());
            MessageLite deviceState = ProtoConverter.toDeviceState(device.d(), 0);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }

        @Override
        public void a(final b.a.a.c.c_2 device, BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onConnectSuccess: " + status);
            MessageLite deviceState = ProtoConverter.toDeviceState(device.d(), 2);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
            // The MTU is requested only after the connected event is sent; MtuRetryCallback
            // handles the fallback.
            b.a.a.a_2.a().a(device, 150, new MtuRetryCallback(this, device));
        }

        /**
         * isActiveDisConnected and status are only logged; both kinds of disconnect send state 0.
         */
        @Override
        public void a(boolean isActiveDisConnected, b.a.a.c.c_2 device, final BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onDisConnected: " + status);
            MessageLite deviceState = ProtoConverter.toDeviceState(device.d(), 0);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }
    }
