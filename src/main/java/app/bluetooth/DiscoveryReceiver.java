package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
                plugin.discoveredDevices.add(scannedDevice);
                BluetoothDevice device = scannedDevice;

                Protos.ScanResult.Builder result = Protos.ScanResult.newBuilder();
                result.setDevice(ProtoConverter.deviceToProto(device));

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
                data.putManufacturerData(1, b.b.a.f_2.a(new byte[] {1, 2, 3}));
                data.setConnectable(true);
                result.setAdvertisementData((Protos.AdvertisementData) data.a());
                b.b.a.a_2 message = (Protos.ScanResult) result.a();
                plugin.sendEvent("ScanResult", message.a());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery finishing unregisters plugin.scanReceiver, which must still be registered
            // or the call throws.
            plugin.activity.unregisterReceiver(plugin.scanReceiver);
        }
    }
}
