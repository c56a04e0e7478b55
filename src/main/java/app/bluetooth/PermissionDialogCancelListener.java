package app.bluetooth;

import android.content.DialogInterface;

class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
    final FlutterBluePlugin plugin;
    final e.a.a.a.o.Result result;

    PermissionDialogCancelListener(FlutterBluePlugin plugin, e.a.a.a.o.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    /**
     * Cancelling the dialog requests no permissions; it only passes null to result.a.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        result.a(null);
    }
}
