/*
 * Reports classic Bluetooth devices already connected through the A2DP profile proxy to Dart as
 * scan results. When the proxy connects, each connected device is added to plugin.scanResults. A
 * ScanResult message is built for it with the plugin's shared serviceUuid and fixed advertisement
 * fields, then sent through plugin.sendToDart under "ScanResult".
 */
package app.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.google.protobuf.ByteString;

import java.util.List;

class A2dpServiceListener implements BluetoothProfile.ServiceListener {
    final FlutterBluePlugin plugin;

    A2dpServiceListener(FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Other profile values are ignored, so the cast below only runs on an A2DP proxy.
        if (profile == BluetoothProfile.A2DP) {
            BluetoothA2dp dp = (BluetoothA2dp) proxy;

            // 查找所有已连接上的经典蓝牙
            List<BluetoothDevice> devices = dp.getConnectedDevices();
            // A null list skips reporting entirely, and an empty list sends nothing.
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    plugin.scanResults.add(device);

                    Protos.ScanResult.Builder result = Protos.ScanResult.newBuilder();
                    result.setDevice(ProtoConverter.toDevice(device));

                    Protos.AdvertisementData.Builder data = Protos.AdvertisementData.newBuilder();
                    // The name is left unset for unnamed devices, because protobuf setters reject
                    // null.
                    if (device.getName() != null) {
                        data.setName(device.getName());
                    }

                    // Every device gets the same plugin.serviceUuid, not a UUID read from the
                    // device.
                    data.addServiceUuid(plugin.serviceUuid);
                    // RSSI and the manufacturer data under key 1 are fixed constants, not values
                    // read from the device.
                    result.setRssi(123);
                    data.putManufacturerData(1, ByteString.copyFrom(new byte[] {1, 2, 3}));
                    data.setConnectable(true);
                    result.setAdvertisementData(data.build());
                    plugin.sendToDart("ScanResult", result.build().toByteArray());
                }
            }
        }
    }

    /**
     * Losing the proxy sends nothing; devices already reported stay in scanResults.
     */
    @Override
    public void onServiceDisconnected(int profile) {}
}
