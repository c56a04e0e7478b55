package app.bluetooth;

import android.content.DialogInterface;

import io.flutter.plugin.common.MethodChannel;

class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
    final FlutterBluePlugin plugin;
    final MethodChannel.Result result;

    PermissionDialogCancelListener(FlutterBluePlugin plugin, MethodChannel.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    /**
     * Cancelling the dialog requests no permissions; it only passes null to result.success.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        result.success(null);
    }
}
