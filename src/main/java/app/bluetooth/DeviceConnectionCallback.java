/*
 * Relays the progress of one BLE connection attempt to Dart as DeviceState messages: connecting,
 * then connected, or disconnected on failure or loss. After a successful connection it requests an
 * MTU of 150 through MtuRetryCallback, which falls back to a smaller request on failure. The
 * device field is used only for the connecting event. Later callbacks use the BleDevice that the
 * library passes in.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

class DeviceConnectionCallback extends BleGattCallback {
        final FlutterBluePlugin plugin;
        /**
         * Used only by onStartConnect, which receives no device from the library.
         */
        final BluetoothDevice device;

        DeviceConnectionCallback(FlutterBluePlugin plugin, BluetoothDevice device) {
            this.plugin = plugin;
            this.device = device;
        }

        @Override
        public void onStartConnect() {
            Log.e("FlutterBluePlugin", "onStartConnect: ");
            plugin.sendToDart("DeviceState", ProtoConverter.toDeviceState(device, BluetoothProfile.STATE_CONNECTING).toByteArray());
        }

        @Override
        public void onConnectFail(BleDevice device, BleException exception) {
            Log.e("FlutterBluePlugin", "onConnectFail: " + exception.toString());
            // A failed attempt is reported as disconnected, so Dart sees connecting followed by
            // disconnected.
            plugin.sendToDart("DeviceState", ProtoConverter.toDeviceState(device.getDevice(), BluetoothProfile.STATE_DISCONNECTED).toByteArray());
        }

        @Override
        public void onConnectSuccess(final BleDevice device, BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onConnectSuccess: " + status);
            plugin.sendToDart("DeviceState", ProtoConverter.toDeviceState(device.getDevice(), BluetoothProfile.STATE_CONNECTED).toByteArray());
            // The MTU request is made after the connected event is sent, so Dart can learn of the
            // connection before the split write size changes.
            BleManager.getInstance().setMtu(device, 150, new MtuRetryCallback(this, device));
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, final BluetoothGatt gatt, int status) {
            Log.e("FlutterBluePlugin", "onDisConnected: " + status);
            // Reported the same way whether or not the disconnect was requested locally;
            // isActiveDisConnected is not read.
            plugin.sendToDart("DeviceState", ProtoConverter.toDeviceState(device.getDevice(), BluetoothProfile.STATE_DISCONNECTED).toByteArray());
        }
    }
