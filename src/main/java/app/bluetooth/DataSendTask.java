package app.bluetooth;

/**
 * Binds method and payload now so the plugin.methodChannel call can run later as a Runnable.
 */
class DataSendTask implements Runnable {
    final FlutterBluePlugin plugin;
    final String method;
    final byte[] payload;

    DataSendTask(final FlutterBluePlugin plugin, String method, byte[] payload) {
        this.plugin = plugin;
        this.method = method;
        this.payload = payload;
    }

    @Override
    public void run() {
        plugin.methodChannel.invokeMethod(method, payload);
    }
}
