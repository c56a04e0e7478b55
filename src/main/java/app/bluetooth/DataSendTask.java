package app.bluetooth;

/**
 * Binds uuid and payload now so the plugin.methodChannel call can run later as a Runnable.
 */
class DataSendTask implements Runnable {
    final FlutterBluePlugin plugin;
    final String uuid;
    final byte[] payload;

    DataSendTask(final FlutterBluePlugin plugin, String uuid, byte[] payload) {
        this.plugin = plugin;
        this.uuid = uuid;
        this.payload = payload;
    }

    @Override
    public void run() {
        plugin.methodChannel.invokeMethod(uuid, payload);
    }
}
