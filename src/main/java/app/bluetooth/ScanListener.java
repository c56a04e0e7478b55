package app.bluetooth;

import android.util.Log;

import com.google.protobuf.MessageLite;

import java.util.List;

/**
扫描发消息
 */
class ScanListener extends b.a.a.b.i {
        final FlutterBluePlugin plugin;

        ScanListener(final FlutterBluePlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void a(boolean success) {
            Log.e("FlutterBluePlugin", "onScanStarted: " + success);
        }

        /**
         * Each device is sent as soon as it is seen, under the same "ScanResult" event name used
         * for classic discovery and connected A2DP devices.
         */
        @Override
        public void a(b.a.a.c.c_2 device) {
            Log.e("FlutterBluePlugin", "onScanning: " + device.a() + "(" + device.b() + ")");
            MessageLite scanResult = ProtoConverter.scanResultToProto(device.d(), device.e(), device.f());
            plugin.sendToDart("ScanResult", scanResult.toByteArray());
        }

        /**
         * The final list is only logged; its results were already sent one by one.
         */
        @Override
        public void a(List<b.a.a.c.c_2> scanResultList) {
            Log.e("FlutterBluePlugin", "onScanFinished: ==================== 扫描结束 ==================== ");
        }
}
