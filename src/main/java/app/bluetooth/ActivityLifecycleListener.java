/*
 * Logs activity lifecycle events and stops any running BLE scan when the plugin's own activity
 * pauses. Every callback except the pause handler only logs under the FlutterBluePlugin tag.
 * Because the pause handler compares against plugin.activity, pauses of other activities in the
 * same application leave scanning running.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.clj.fastble.BleManager;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        final FlutterBluePlugin plugin;

        ActivityLifecycleListener(final FlutterBluePlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
            Log.e("FlutterBluePlugin", "onActivityCreated: ");
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            Log.e("FlutterBluePlugin", "onActivityStarted: ");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.e("FlutterBluePlugin", "onActivityResumed: ");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only the activity held in plugin.activity counts; if that field is null, no activity
            // matches and no scan is cancelled.
            if (activity == plugin.activity) {
                // Any exception from cancelScan is printed and swallowed, so it does not propagate
                // out of the lifecycle callback.
                try {
                    Log.e("FlutterBluePlugin", "onActivityPaused: cancelScan()");
                    BleManager.getInstance().cancelScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.e("FlutterBluePlugin", "onActivityStopped: ");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.e("FlutterBluePlugin", "onActivitySaveInstanceState: ");
        }

        @Override
        public void onActivityDestroyed(final Activity activity) {
            Log.e("FlutterBluePlugin", "onActivityDestroyed: ");
        }
}
