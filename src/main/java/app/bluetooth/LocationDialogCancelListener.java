package app.bluetooth;

import android.content.DialogInterface;

import io.flutter.plugin.common.MethodChannel;

class LocationDialogCancelListener implements DialogInterface.OnCancelListener {
    final FlutterBluePlugin plugin;
    final MethodChannel.Result result;

    LocationDialogCancelListener(FlutterBluePlugin plugin, MethodChannel.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    /**
     * Cancelling starts no location request; the pending result only receives null through
     * result.success.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        result.success(null);
    }
}
