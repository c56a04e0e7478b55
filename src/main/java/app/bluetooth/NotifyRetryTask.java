package app.bluetooth;

import android.util.Log;

class NotifyRetryTask implements Runnable {
        final NotifyCallback owner;
        final b.a.a.b.e_2 callback;

        NotifyRetryTask(NotifyCallback owner, b.a.a.b.e_2 callback) {
            this.owner = owner;
            this.callback = callback;
        }

        /**
         * Reuses the same callback instance, so its retryCount carries over and caps the retries.
         */
        @Override
        public void run() {
            Log.e("FlutterBluePlugin", "onMethodCall: 重试关注的特征 " + owner.request.getServiceUuid() + " - " + owner.request.getCharacteristicUuid());
            b.a.a.a_2.a().a(owner.device,
                    owner.request.getServiceUuid(), owner.request.getCharacteristicUuid(), callback);
        }
    }
