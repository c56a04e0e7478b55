/*
 * Tracks one notification subscription on a BLE characteristic, retrying it on failure and
 * forwarding each changed value to Dart. A failure schedules NotifyRetryTask on plugin.handler
 * after 800 ms, and that task resubscribes with this same callback, so retryCount carries across
 * attempts. For each notification, the characteristic is looked up by deviceId and the new value
 * is stored on it. An OnCharacteristicChanged message is then sent.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

class NotifyCallback extends BleNotifyCallback {
        final FlutterBluePlugin plugin;
        final Protos.SetNotificationRequest request;
        final BleDevice device;
        final String deviceId;
        /**
         * Counts retries already scheduled; nothing here resets it, so a later success does not
         * restore the budget.
         */
        int retryCount = 0;

        NotifyCallback(FlutterBluePlugin plugin, Protos.SetNotificationRequest request, BleDevice device, String deviceId) {
            this.plugin = plugin;
            this.request = request;
            this.device = device;
            this.deviceId = deviceId;
        }

        @Override
        public void onNotifySuccess() {
            // 关注成功
            Log.e("FlutterBluePlugin", "onNotifySuccess: 关注成功" + request.getServiceUuid() + " - " + request.getCharacteristicUuid());
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            Log.e("FlutterBluePlugin", "onNotifyFailure: ------关注失败" + exception.toString() + " -- " + request.getServiceUuid() + " - " + request.getCharacteristicUuid());
            // retry up to three times, then give up on this device
            if (retryCount < 3) {
                // Failures one to three raise the count to 1, 2 and 3; the fourth failure (the
                // first attempt plus three retries) disconnects instead.
                retryCount++;
                // The task hands this callback back to notify, so later failures return here with
                // the same count.
                plugin.handler.postDelayed(new NotifyRetryTask(this, this), 800L);
            } else {
                BleManager.getInstance().disconnect(device);
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] value) {
            try {
                Protos.OnCharacteristicChanged.Builder result = Protos.OnCharacteristicChanged.newBuilder();
                result.setRemoteId(device.getMac());
                // If the lookup yields null or throws, the catch below takes the exception and
                // this notification is dropped.
                BluetoothGattCharacteristic characteristic = plugin.findCharacteristic(deviceId, request.getServiceUuid(), request.getCharacteristicUuid());
                characteristic.setValue(value);
                result.setCharacteristic(ProtoConverter.toCharacteristic(device.getDevice(), characteristic, BleManager.getInstance().getBluetoothGatt(device)));
                plugin.sendToDart("OnCharacteristicChanged", result.build().toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
