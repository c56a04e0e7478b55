/*
 * Handles the second, smaller MTU request made after the first request fails. A failure at this
 * stage is only logged and not retried. On success, the library's split write size is set to the
 * granted MTU minus 3.
 */
package app.bluetooth;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.exception.BleException;

class MtuRequestCallback extends BleMtuChangedCallback {
            final MtuRetryCallback parent;

            MtuRequestCallback(MtuRetryCallback parent) {
                this.parent = parent;
            }

            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.e("FlutterBluePlugin", "onSetMTUFailure: " + exception);
            }

            @Override
            public void onMtuChanged(int mtu) {
                // The 3 bytes subtracted are the ATT write header, so a granted MTU of 50 gives
                // writes split into 47-byte chunks.
                Log.e("FlutterBluePlugin", "onMtuChanged: 申请到的MTU = " + mtu);

                // 设置实际RxMTU
                BleManager.getInstance().setSplitWriteNum(mtu - 3);
            }
        }
