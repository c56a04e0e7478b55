package app.bluetooth;

import android.content.DialogInterface;

class LocationDialogCancelListener implements DialogInterface.OnCancelListener {
    final FlutterBluePlugin plugin;
    final e.a.a.a.o.Result result;

    LocationDialogCancelListener(FlutterBluePlugin plugin, e.a.a.a.o.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    /**
     * Cancelling starts no location request; the pending result only receives null through
     * result.a.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        result.a(null);
    }
}
