/*
 * Re-issues a notification subscription when run, taking the device and the service and
 * characteristic UUIDs from the owning NotifyCallback. NotifyCallback posts it with a delay and
 * passes itself as both owner and callback. The retry therefore reports back to the same retry
 * counter.
 */
package app.bluetooth;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;

class NotifyRetryTask implements Runnable {
        final NotifyCallback owner;
        final BleNotifyCallback callback;

        NotifyRetryTask(NotifyCallback owner, BleNotifyCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void run() {
            Log.e("FlutterBluePlugin", "onMethodCall: 重试关注的特征 " + owner.request.getServiceUuid() + " - " + owner.request.getCharacteristicUuid());
            BleManager.getInstance().notify(owner.device,
                    owner.request.getServiceUuid(), owner.request.getCharacteristicUuid(), callback);
        }
    }
