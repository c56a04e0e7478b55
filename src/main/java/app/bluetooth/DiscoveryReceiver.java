package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

class DiscoveryReceiver extends BroadcastReceiver {
    final FlutterBluePlugin plugin;

    DiscoveryReceiver(FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Only DEVICE_TYPE_CLASSIC passes the check below; LE and dual-mode devices found by
            // discovery are dropped.
            BluetoothDevice scannedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // 返回经典蓝牙扫描结果
            if (scannedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                Log.e("FlutterBluePlugin", "onReceive: 搜索到经典设备" + scannedDevice);
                plugin.scanResults.add(scannedDevice);
                BluetoothDevice device = scannedDevice;

                Protos.ScanResult.Builder result = Protos.ScanResult.newBuilder();
                result.setDevice(ProtoConverter.toDevice(device));

                Protos.AdvertisementData.Builder data = Protos.AdvertisementData.newBuilder();
                // getName can return null; the name field is then left unset.
                if (device.getName() != null) {
                    data.setName(device.getName());
                }

                // Service UUID and manufacturer data are fixed and the same for every device,
                // matching the A2DP listener's results.
                String dongle = "0000fff0-0000-1000-8000-00805f9b34fb";
                data.addServiceUuid(dongle);
                // Bundle.getShort yields 0 when EXTRA_RSSI is absent.
                result.setRssi(intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                data.putManufacturerData(1, ByteString.copyFrom(new byte[] {1, 2, 3}));
                data.setConnectable(true);
                result.setAdvertisementData(data.build());
                MessageLite message = result.build();
                plugin.sendToDart("ScanResult", message.toByteArray());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery finishing unregisters plugin.classicScanReceiver, which must still be registered
            // or the call throws.
            plugin.activity.unregisterReceiver(plugin.classicScanReceiver);
        }
    }
}
