package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.google.protobuf.MessageLite;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Sends connection state codes: 1 when connecting starts, 2 on success, 0 on failure and on any
 * disconnect.
 */
class DeviceConnectionCallback extends BleGattCallback {
        final FlutterBluePlugin plugin;
        final BluetoothDevice device;

        DeviceConnectionCallback(FlutterBluePlugin plugin, BluetoothDevice device) {
            this.plugin = plugin;
            this.device = device;
        }

        @Override
        public void onStartConnect() {
            Log.e("FlutterBluePlugin", "onStartConnect: ");
            MessageLite deviceState = ProtoConverter.toDeviceState(device, 1);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }

        @Override
        public void onConnectFail(BleDevice device, BleException exception) {
            Log.e("FlutterBluePlugin", "onConnectFail: " + exception.toString());
            MessageLite deviceState = ProtoConverter.toDeviceState(device.getDevice(), 0);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }

        @Override
        public void onConnectSuccess(final BleDevice device, BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onConnectSuccess: " + status);
            MessageLite deviceState = ProtoConverter.toDeviceState(device.getDevice(), 2);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
            // The MTU is requested only after the connected event is sent; MtuRetryCallback
            // handles the fallback.
            BleManager.getInstance().setMtu(device, 150, new MtuRetryCallback(this, device));
        }

        /**
         * isActiveDisConnected and status are only logged; both kinds of disconnect send state 0.
         */
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, final BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onDisConnected: " + status);
            MessageLite deviceState = ProtoConverter.toDeviceState(device.getDevice(), 0);
            plugin.sendToDart("DeviceState", deviceState.toByteArray());
        }
    }
