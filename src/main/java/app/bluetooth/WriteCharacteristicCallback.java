/*
 * Reports the outcome of one characteristic write to Dart as a WriteCharacteristicResponse event.
 * On success, a fresh request is built from the device MAC and the original UUIDs. On failure, the
 * original request is echoed unchanged. The two kinds of response can therefore differ in device
 * id and in any other request field.
 */
package app.bluetooth;

import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

class WriteCharacteristicCallback extends BleWriteCallback {
        final FlutterBluePlugin plugin;
        final BleDevice device;
        final Protos.WriteCharacteristicRequest request;

        WriteCharacteristicCallback(FlutterBluePlugin plugin, BleDevice device, Protos.WriteCharacteristicRequest request) {
            this.plugin = plugin;
            this.device = device;
            this.request = request;
        }

        /**
         * The local builder shadows the field, so this.request is the caller's original request.
         * current, total and justWritten are not sent.
         */
        @Override
        public void onWriteSuccess(final int current, final int total, final byte[] justWritten) {
            // Only the device id and the two UUIDs are copied; no other field of the original
            // request appears in the success response.
            Protos.WriteCharacteristicRequest.Builder request = Protos.WriteCharacteristicRequest.newBuilder();
            request.setDeviceId(device.getMac());
            request.setServiceUuid(this.request.getServiceUuid());
            request.setCharacteristicUuid(this.request.getCharacteristicUuid());

            Protos.WriteCharacteristicResponse.Builder data = Protos.WriteCharacteristicResponse.newBuilder();
            data.setRequest(request);
            data.setSuccess(true);
            // Because current and total are not checked, every call of onWriteSuccess sends its
            // own response.
            plugin.sendToDart("WriteCharacteristicResponse", data.build().toByteArray());
        }

        /**
         * A failure sends a WriteCharacteristicResponse event with success false, naming the
         * caller's request.
         */
        @Override
        public void onWriteFailure(BleException exception) {
            Protos.WriteCharacteristicResponse.Builder data = Protos.WriteCharacteristicResponse.newBuilder();
            data.setRequest(request);
            data.setSuccess(false);
            plugin.sendToDart("WriteCharacteristicResponse", data.build().toByteArray());
        }
    }
