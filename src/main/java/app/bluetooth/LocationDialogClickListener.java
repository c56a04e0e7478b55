package app.bluetooth;

import android.content.DialogInterface;

class LocationDialogClickListener implements DialogInterface.OnClickListener {
    final FlutterBluePlugin plugin;
    final e.a.a.a.m call;
    final e.a.a.a.o.Result result;

    LocationDialogClickListener(FlutterBluePlugin plugin, e.a.a.a.m call, e.a.a.a.o.Result result) {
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
