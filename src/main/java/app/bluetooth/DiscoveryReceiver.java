/*
 * Turns classic Bluetooth discovery broadcasts into ScanResult messages for Dart, and unregisters
 * its own receiver when discovery finishes. Each found device of classic type is added to
 * plugin.scanResults. It is then reported with the shared serviceUuid, the RSSI from the broadcast
 * and fixed manufacturer data. Devices whose type is LE or dual are not reported here.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.protobuf.ByteString;

class DiscoveryReceiver extends BroadcastReceiver {
    final FlutterBluePlugin plugin;

    DiscoveryReceiver(FlutterBluePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // EXTRA_DEVICE is read without a null check, so every ACTION_FOUND intent is expected
            // to carry it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // 返回经典蓝牙扫描结果
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                Log.e("FlutterBluePlugin", "onReceive: 搜索到经典设备" + device);
                plugin.scanResults.add(device);

                Protos.ScanResult.Builder result = Protos.ScanResult.newBuilder();
                result.setDevice(ProtoConverter.toDevice(device));

                Protos.AdvertisementData.Builder data = Protos.AdvertisementData.newBuilder();
                if (device.getName() != null) {
                    data.setName(device.getName());
                }

                data.addServiceUuid(plugin.serviceUuid);
                // EXTRA_RSSI is read as a short; Bundle.getShort returns 0 when the extra is
                // absent, and the value widens to the int field.
                result.setRssi(intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                data.putManufacturerData(1, ByteString.copyFrom(new byte[] {1, 2, 3}));
                data.setConnectable(true);
                result.setAdvertisementData(data.build());
                plugin.sendToDart("ScanResult", result.build().toByteArray());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery finishing unregisters plugin.classicScanReceiver, which must still be registered
            // or the call throws.
            plugin.activity.unregisterReceiver(plugin.classicScanReceiver);
        }
    }
}
