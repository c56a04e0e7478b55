/*
 * Receives the outcome of the first MTU request made after a connection succeeds. On failure it
 * asks for 50 through MtuRequestCallback. On success it sets the split write size to the granted
 * MTU minus 3, so a granted 150 gives 147-byte chunks.
 */
package app.bluetooth;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

class MtuRetryCallback extends BleMtuChangedCallback {
            final DeviceConnectionCallback parent;
            final BleDevice device;

            MtuRetryCallback(DeviceConnectionCallback parent, BleDevice device) {
                this.parent = parent;
                this.device = device;
            }

            /**
             * Only one fallback is tried, because MtuRequestCallback makes no further request.
             */
            @Override
            public void onSetMTUFailure(BleException exception) {
                // retry with a smaller MTU
                BleManager.getInstance().setMtu(device, 50, new MtuRequestCallback(this));
            }

            @Override
            public void onMtuChanged(final int mtu) {
                // The granted MTU can be lower than the one requested; the split size follows the
                // granted value.
                Log.e("FlutterBluePlugin", "onMtuChanged: 申请到的MTU = " + mtu);

                // 设置实际RxMTU
                BleManager.getInstance().setSplitWriteNum(mtu - 3);
            }
        }
