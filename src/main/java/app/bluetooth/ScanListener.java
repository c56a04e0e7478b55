/*
 * Forwards BLE scan events from the library to Dart. Each device seen while scanning is converted,
 * together with its RSSI and raw scan record, into a ScanResult message and sent at once. Scan
 * start and finish are only logged, and the finished list is not sent.
 */
package app.bluetooth;

import android.util.Log;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
扫描发消息
 */
class ScanListener extends BleScanCallback {
        final FlutterBluePlugin plugin;

        ScanListener(final FlutterBluePlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void onScanStarted(boolean success) {
            Log.e("FlutterBluePlugin", "onScanStarted: " + success);
        }

        @Override
        public void onScanning(BleDevice device) {
            Log.e("FlutterBluePlugin", "onScanning: " + device.getName() + "(" + device.getMac() + ")");
            // A device seen more than once is sent each time; no deduplication happens here.
            plugin.sendToDart("ScanResult", ProtoConverter.scanResultToProto(device.getDevice(), device.getRssi(), device.getScanRecord()).toByteArray());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.e("FlutterBluePlugin", "onScanFinished: ==================== 扫描结束 ==================== ");
        }
}
