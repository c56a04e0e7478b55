package app.bluetooth;

import android.content.DialogInterface;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class LocationDialogClickListener implements DialogInterface.OnClickListener {
    final FlutterBluePlugin plugin;
    final MethodCall call;
    final MethodChannel.Result result;

    LocationDialogClickListener(FlutterBluePlugin plugin, MethodCall call, MethodChannel.Result result) {
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Save the pending call and result
        plugin.locationPendingCall = call;
        plugin.locationPendingResult = result;
        // Call and result are stored first, so they are already set when openLocationSettings
        // runs.
        plugin.openLocationSettings();
    }
}
