package app.bluetooth;

import android.util.Log;

/**
 * Second MTU attempt. A failure here is only logged, and no further request is made.
 */
class MtuRequestCallback extends b.a.a.b.d_2 {
            final MtuRetryCallback parent;

            MtuRequestCallback(MtuRetryCallback parent) {
                this.parent = parent;
            }

            @Override
            public void a(b.a.a.d.a_2 status) {
                Log.e("FlutterBluePlugin", "onSetMTUFailure: " + status);
            }

            @Override
            public void a(int mtu) {
                // 3 bytes are left for the ATT header: an MTU of 50 gives 47.
                Log.e("FlutterBluePlugin", "onMtuChanged: 申请到的MTU = " + mtu);

                // 设置实际RxMTU
                b.a.a.a_2.a().b(mtu - 3);
            }
        }
