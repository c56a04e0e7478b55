/*
 * Requests location and Bluetooth permissions when the user confirms the dialog, then stores the
 * call and result on the plugin so they can be completed later. The request code 1452 identifies
 * this request in the activity's permission result.
 */
package app.bluetooth;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    final FlutterBluePlugin plugin;
    final MethodCall call;
    final MethodChannel.Result result;

    PermissionDialogClickListener(FlutterBluePlugin plugin, MethodCall call, MethodChannel.Result result) {
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Now request the permission
        ActivityCompat.requestPermissions(plugin.activity, 

                new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION, 
                        Manifest.permission.ACCESS_FINE_LOCATION, 
                        Manifest.permission.BLUETOOTH, 
                        Manifest.permission.BLUETOOTH_ADMIN}, 
                        1452);

        // Save the pending call and result
        plugin.pendingCall = call;
        // Permission results arrive asynchronously on the main thread after this click handler
        // returns, so both pending fields are set before any result is delivered.
        plugin.pendingResult = result;
    }
}
