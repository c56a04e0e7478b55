package app.bluetooth;

import android.util.Log;

/**
 * Handles the first MTU request of 150; on failure it falls back to 50 through MtuRequestCallback.
 */
class MtuRetryCallback extends b.a.a.b.d_2 {
            final DeviceConnectionCallback parent;
            final b.a.a.c.c_2 device;

            MtuRetryCallback(DeviceConnectionCallback parent, b.a.a.c.c_2 device) {
                this.parent = parent;
                this.device = device;
            }

            @Override
            public void a(b.a.a.d.a_2 status) {
                // retry with a smaller MTU
                b.a.a.a_2.a().a(device, 50, new MtuRequestCallback(this));
            }

            @Override
            public void a(final int mtu) {
                // Payload is the MTU minus the 3-byte ATT header, e.g. 150 gives 147.
                Log.e("FlutterBluePlugin", "onMtuChanged: 申请到的MTU = " + mtu);

                // 设置实际RxMTU
                b.a.a.a_2.a().b(mtu - 3);
            }
        }
