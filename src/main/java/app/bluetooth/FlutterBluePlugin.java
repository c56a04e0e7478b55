/*
 * Bridges a Flutter method channel to Android Bluetooth: BLE devices go through the BleManager
 * singleton, and classic devices each get their own RFCOMM socket thread. onMethodCall dispatches
 * on the method name and branches on each device's type. For classic devices, a ConnectThread
 * exposes two made-up services with random-UUID characteristics, so Dart can send the same read,
 * write and notify requests it uses for BLE. Answers that arrive later (discovered services, read
 * values, incoming SPP bytes, connection changes) go back through sendToDart on the UI thread.
 * Scanning needs permission and location checks, which can resume later through the dialog,
 * activity-result and permission-result callbacks.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.plugin.common.PluginRegistry.ViewDestroyListener;
import io.flutter.view.FlutterNativeView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance is built per registerWith call. It receives every channel call, the permission
 * results, the activity results and the view destruction for the host activity.
 */
public class FlutterBluePlugin implements MethodCallHandler, RequestPermissionsResultListener, ActivityResultListener, ViewDestroyListener {
    /**
     * Read only in the deviceState fallback, which asks the system for a BLE device's GATT
     * connection state when BleManager does not list that device.
     */
    private final BluetoothManager bluetoothManager;
    private final Registrar registrar;
    /**
     * Context for permission checks, dialogs, broadcast receivers and startActivityForResult. Its
     * runOnUiThread is also the only path by which sendToDart reaches Dart.
     */
    final Activity activity;
    final Handler handler;

    final MethodChannel methodChannel;
    EventChannel.EventSink eventSink;
    private final EventChannel stateChannel;

    /**
     * Read by onRequestPermissionsResult to resume or fail the scan that was waiting on request
     * code 1452. Both fields are cleared only on the denial path, so a grant leaves them holding
     * the last call.
     */
    MethodCall pendingCall;
    Result pendingResult;

    /**
     * Replaced by setLogLevel, which indexes LogLevel.values() with the integer Dart sends.
     */
    private LogLevel logLevel = LogLevel.DEBUG;

    /**
     * Plays three roles: the made-up service holding a classic device's read and write
     * characteristics, the fixed service for every BLE write, and the only service for which
     * setNotification turns BLE notifications on.
     */
    final String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"; // 指令服务的uuid
    /**
     * For classic devices this is the made-up service holding the single notify characteristic
     * that incoming SPP bytes are reported on.
     */
    final String secondaryServiceUuid  = "0734594a-a8e7-4b1a-a6b1-cd5243059a57"; // 副服务的uuid

    /**
     * Emptied at the start of every classic discovery, so results never carry over from one scan
     * to the next.
     */
    ArrayList<BluetoothDevice> scanResults = new ArrayList<>();

    // Receives Bluetooth adapter state changes
    final BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver(this);
    /**
     * Attached to the state EventChannel in the constructor.
     */
    private final EventChannel.StreamHandler stateStreamHandler = new StateStreamHandler(this);

    /**
     * The declaration order is part of the channel contract, because setLogLevel maps Dart's
     * integer by ordinal. For example, 0 gives EMERGENCY, 3 gives ERROR and 7 gives DEBUG, while 8
     * or -1 throws ArrayIndexOutOfBoundsException.
     */
    enum LogLevel {
        EMERGENCY,
        ALERT,
        CRITICAL,
        ERROR,
        WARNING,
        NOTICE,
        INFO,
        DEBUG,
    }

    // 经典蓝牙搜索的receiver
    final BroadcastReceiver classicScanReceiver = new DiscoveryReceiver(this);
    /**
     * Maps a device address to its classic connection thread. connect replaces an existing entry
     * only after disconnecting the old thread. A finishing thread removes its key only while the
     * key still points at itself, so a replaced thread never evicts its successor.
     */
    HashMap<String, ConnectThread> connectThreads = new HashMap<>();

    /**
     * One classic RFCOMM connection. run() connects, reports the state and then turns incoming
     * bytes into notify events until the socket closes or the thread is interrupted. Any other
     * thread may call disconnect() to end it.
     */
    protected class ConnectThread extends Thread {

        /**
         * A placeholder characteristic shown to Dart. properties holds a single PROPERTY_* flag,
         * and lookups compare it with ==, not as a bitmask. run() assigns value, and only for the
         * notify characteristic, replacing it with each chunk received.
         */
        class Characteristic {
            String uuid;
            int properties;
            public byte[] value;

            public Characteristic(String uuid, int properties) {
                this.uuid = uuid;
                this.properties = properties;
            }
        }

        /**
         * A placeholder service, identified only by its UUID string, holding its characteristics
         * in insertion order.
         */
        class Service {
            String uuid;
            ArrayList<Characteristic> characteristics = new ArrayList<>();

            public Service(String uuid) {
                this.uuid = uuid;
            }

            /**
             * Returns this, so the constructor can build each service in one expression.
             */
            public Service addCharacteristics(Characteristic... characteristics) {
                this.characteristics.addAll(Arrays.asList(characteristics));
                return this;
            }
        }

        /**
         * Overwritten by each connection attempt in run(). Other threads read it through
         * getConnectedDevices and deviceState to decide whether this device counts as connected.
         */
        private BluetoothSocket socket;
        /**
         * Always tried first, ahead of any UUIDs the device has cached.
         */
        private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Filled once in the constructor and only read afterwards. The first characteristic whose
         * properties equal exactly NOTIFY, READ or WRITE is the one each lookup picks.
         */
        ArrayList<Service> services = new ArrayList<>();
        private final BluetoothDevice device;
        private final String deviceId;
        private final String address;
        /**
         * Assigned only after a socket connects. writeCharacteristic writes to it from the
         * channel's thread, not from this thread.
         */
        private OutputStream outputStream;

        /**
         * Each new thread gets fresh random characteristic UUIDs. After a reconnect, Dart
         * therefore sees different characteristic ids under the same two service UUIDs.
         */
        public ConnectThread(String deviceId, BluetoothDevice device) {
            this.deviceId = deviceId;
            this.device = device;
            address = device.getAddress();
            // 模拟的服务与特征，让 SPP 设备像 BLE 设备一样暴露给 Flutter
            services.add(new Service(serviceUuid).addCharacteristics(new Characteristic(UUID.randomUUID().toString(), BluetoothGattCharacteristic.PROPERTY_READ), new Characteristic(UUID.randomUUID().toString(), BluetoothGattCharacteristic.PROPERTY_WRITE)));
            services.add(new Service(secondaryServiceUuid).addCharacteristics(new Characteristic(UUID.randomUUID().toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        }

        /**
         * Runs the whole connection life: try candidate UUIDs, then poll the input stream. Every
         * exit path falls through to the finally block, which sends DISCONNECTED, so a failed
         * connect shows up in Dart only as a DISCONNECTED event.
         */
        @Override
        public void run() {
            try {
                // Discovery is cancelled first because an ongoing inquiry slows down, and can
                // break, RFCOMM connection attempts.
                if (BleManager.getInstance().getBluetoothAdapter().isDiscovering()) {
                    BleManager.getInstance().getBluetoothAdapter().cancelDiscovery();
                }
                // getUuids returns null when the device has no cached SDP records. Otherwise the
                // list becomes the SPP UUID followed by the cached ones. For example, two cached
                // UUIDs a and b give the array [spp, a, b], tried in that order.
                ParcelUuid[] uuids = device.getUuids();
                UUID[] uuid;
                if (uuids == null) {
                    uuid = new UUID[]{sppUuid};
                } else {
                    uuid = new UUID[uuids.length + 1];
                    uuid[0] = sppUuid;
                    for (int i = 1; i < uuid.length; i++) {
                        uuid[i] = uuids[i - 1].getUuid();
                    }
                }
                // 依次尝试安全连接、非安全连接和反射连接
                for (int i = 0; i < uuid.length; i++) {
                    // Checked before each candidate, so a disconnect() during the retries stops
                    // further attempts instead of walking the whole list.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    Log.e("FlutterBluePlugin", "run: uuids[i].getUuid() = " + uuid[i]);
                    try {
                        if (!Thread.currentThread().isInterrupted()) {
                            // The first successful connect() breaks out of the candidate loop with
                            // socket holding the live connection.
                            socket = device.createRfcommSocketToServiceRecord(uuid[i]);
                            socket.connect();
                            Log.e("FlutterBluePlugin", "安全连接 Connected");
                            break;
                        }
                    } catch (IOException e) {
                        Log.e("", e.getMessage());
                        Log.e("FlutterBluePlugin", "建立安全连接失败");
                        try {
                            if (!Thread.currentThread().isInterrupted()) {
                                // The insecure attempt is made with the same UUID only after the
                                // secure one throws IOException.
                                socket = device.createInsecureRfcommSocketToServiceRecord(uuid[i]);
                                socket.connect();
                                Log.e("FlutterBluePlugin", "非安全连接 Connected");
                                break;
                            }
                        } catch (IOException e2) {
                            Log.e("FlutterBluePlugin", e2.getMessage());
                            Log.e("FlutterBluePlugin", "建立非安全连接失败");
                            try {
                                if (!Thread.currentThread().isInterrupted()) {
                                    // This last fallback goes through reflection, asks for RFCOMM
                                    // channel 1 and does not use uuid[i], so each failing
                                    // candidate repeats the same attempt.
                                    socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);
                                    socket.connect();
                                    Log.e("FlutterBluePlugin", "反射连接 Connected");
                                    break;
                                }
                            } catch (Exception e3) {
                                Log.e("FlutterBluePlugin", e3.getMessage());
                                Log.e("FlutterBluePlugin", "反射连接 失败");
                            }
                        }
                    }
                }
                // A socket from a failed attempt is not null, so isConnected() is what separates
                // success from the case where every candidate failed.
                if (socket != null && socket.isConnected()) {
                    InputStream inputStream = null;
                    try {
                        // If this throws, inputStream stays null. The first available() call below
                        // then throws, and the read loop ends through its catch.
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // CONNECTED is sent only once the streams exist, so Dart may write as soon as
                    // it sees this state.
                    sendToDart("DeviceState", ProtoConverter.toDeviceState(device, BluetoothProfile.STATE_CONNECTED).toByteArray());
                    // Polls without blocking: read is called only when available() reports bytes.
                    // The loop ends on interrupt, on any exception (including one caused by
                    // disconnect() closing the socket), or when isConnected() turns false.
                    while (socket.isConnected()) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        try {
                            byte[] buf;
                            // Each poll turns whatever has arrived into one event. For example, 5
                            // waiting bytes give a 5-byte buffer and a single
                            // OnCharacteristicChanged, while a message that arrives over two polls
                            // reaches Dart as two separate events.
                            int len = inputStream.available();
                            if (len > 0) {
                                buf = new byte[len];
                                inputStream.read(buf);
                                // Log text only. Masking with 0xFF turns the signed byte -1 into
                                // 255, which logs as "0xff," rather than "0xffffffff,", and the
                                // hex is neither padded nor uppercased, so 10 logs as "0xa,".
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < buf.length; i++) {
                                    sb.append("0x" + Integer.toHexString(buf[i] & 0xFF) + ",");
                                }
                                Log.e("FlutterBluePlugin", "run: SPP通道 接收到数据" + sb);
                                // 手动填充 SPP 到 通知通道
                                String sUuid = "";
                                Characteristic sChar = null;
                                // Finds the first characteristic whose properties equal exactly
                                // PROPERTY_NOTIFY. With the constructor's layout, that is the only
                                // characteristic of the secondaryServiceUuid service.
                                findNotify:
                                for (Service service : services) {
                                    for (Characteristic ch : service.characteristics) {
                                        if (ch.properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                            sUuid = service.uuid;
                                            sChar = ch;
                                            break findNotify;
                                        }
                                    }
                                }
                                if (sChar != null) {
                                    // Stores the chunk, so a later readCharacteristic on this
                                    // characteristic returns the most recent bytes.
                                    sChar.value = buf;
                                    // Tell Flutter
                                    Protos.OnCharacteristicChanged.Builder p = Protos.OnCharacteristicChanged.newBuilder();
                                    // The remote id is the device address, the same string Dart
                                    // used as deviceId in connect.
                                    p.setRemoteId(device.getAddress());
                                    p.setCharacteristic(ProtoConverter.toCharacteristic(device, sUuid, sChar));
                                    sendToDart("OnCharacteristicChanged", p.build().toByteArray());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("FlutterBluePlugin", "disconnected", e);
                            break;
                        }
                    }
                } else {
                    Log.e("FlutterBluePlugin", "run: -------------连接失败");
                    return;
                }
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            } finally {
                Log.e("FlutterBluePlugin", "run: 经典蓝牙通讯线程结束");
                // The socket, and with it its streams, is released on every exit from run().
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Takes the same lock that connect holds while it starts and registers a thread. A
                // thread can therefore never reach this removal before its own put has happened.
                // If connect was called twice for one address, the first thread finds the second
                // one mapped and leaves the entry alone.
                synchronized (connectThreads) {
                    if (connectThreads.containsValue(this)) {
                        if (connectThreads.get(deviceId) == this) {
                            connectThreads.remove(deviceId);
                        }
                    }
                }
                // Sent on every exit, including after a failed connect that never reported
                // CONNECTED.
                sendToDart("DeviceState", ProtoConverter.toDeviceState(device, BluetoothProfile.STATE_DISCONNECTED).toByteArray());
            }
        }

        /**
         * Safe to call from any thread. Closing the socket makes a pending connect() or stream
         * call throw, and the interrupt stops the candidate loop and the read loop. Removal from
         * connectThreads is left to run()'s finally block.
         */
        public void disconnect() {
            Log.e("FlutterBluePlugin", "主动断开经典蓝牙");
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            interrupt();
        }
    }

    /**
     * The constructor sets up both channels. The three listeners added here route permission
     * results, activity results and view destruction back to the same instance.
     */
    public static void registerWith(Registrar registrar) {
        final FlutterBluePlugin plugin = new FlutterBluePlugin(registrar);

        registrar.addRequestPermissionsResultListener(plugin);
        registrar.addActivityResultListener(plugin);
        registrar.addViewDestroyListener(plugin);
    }

    FlutterBluePlugin(Registrar registrar) {
        this.registrar = registrar;
        this.activity = registrar.activity();
        this.methodChannel =
                new MethodChannel(registrar.messenger(), "plugins.flutterblue.example/flutter_blue/methods");
        this.stateChannel = new EventChannel(registrar.messenger(), "plugins.flutterblue.example/flutter_blue/state");
        // init must run before any other BleManager call; every later getInstance() relies on it.
        BleManager.getInstance().init(registrar.activity().getApplication());
        BleManager bleManager = BleManager.getInstance();
        bleManager.enableLog(true);
        // Library settings for BLE links: one automatic reconnect 5000 ms apart, writes split at
        // 20 bytes, a 10000 ms connect timeout and a 5000 ms timeout per operation.
        bleManager.setReConnectCount(1, 5000L);
        bleManager.setSplitWriteNum(20);
        bleManager.setConnectOverTime(10000L);
        bleManager.setOperateTimeout(5000);
        // Bound to the Looper of the thread running this constructor.
        this.handler = new Handler();
        this.bluetoothManager = (BluetoothManager) registrar.context().getSystemService(Context.BLUETOOTH_SERVICE);
        // The handler and the stream are attached last, after BleManager and every field they use
        // are ready.
        methodChannel.setMethodCallHandler(this);
        stateChannel.setStreamHandler(stateStreamHandler);
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
    }

    /**
     * Any single provider is enough. For example, GPS off with the network provider on returns
     * true, and only both off returns false.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    /**
     * Read when the location settings screen returns with request code 100200. The fields are
     * cleared only when location is still off.
     */
    MethodCall locationPendingCall;
    Result locationPendingResult;

    /**
     * Request code 100200 sends the return to onActivityResult, which re-checks the location
     * providers.
     */
    final void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 100200);
    }

    /**
     * Every method call arrives here. When the first check fails, only "isAvailable", "isOn" and
     * "state" pass it.
     */
    @Override
    public void onMethodCall(final MethodCall call, final Result result) {
        // 除 isAvailable、isOn、state 外，其它指令都需要蓝牙已打开
        if (!BleManager.getInstance().isBlueEnable() && !"isAvailable".equals(call.method) && !"isOn".equals(call.method) && !"state".equals(call.method)) {
            // The same error code is used whether the adapter is missing or just switched off,
            // because the check only asks whether Bluetooth is enabled.
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        String type = call.method;
        switch (type) {
            case "setLogLevel":{
                // The Dart integer is used directly as an ordinal. For example, 6 sets INFO.
                int level = (int) call.arguments;
                logLevel = LogLevel.values()[level];
                result.success(null);
                break;
            }
            // Answers even with Bluetooth off, since "state" is exempt from the check above. A
            // SecurityException from reading the adapter state is reported as UNAUTHORIZED rather
            // than as a channel error.
            case "state":{
                Protos.BluetoothState.Builder p = Protos.BluetoothState.newBuilder();
                try {
                    switch (BleManager.getInstance().getBluetoothAdapter().getState()) {
                        case BluetoothAdapter.STATE_OFF:
                            p.setState(Protos.BluetoothState.State.OFF);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            p.setState(Protos.BluetoothState.State.ON);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            p.setState(Protos.BluetoothState.State.TURNING_OFF);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            p.setState(Protos.BluetoothState.State.TURNING_ON);
                            break;
                        default:
                            p.setState(Protos.BluetoothState.State.UNKNOWN);
                            break;
                    }
                } catch (SecurityException e) {
                    p.setState(Protos.BluetoothState.State.UNAUTHORIZED);
                }
                result.success(p.build().toByteArray());
                break;
            }
            // Both names give the same answer, whether Bluetooth is enabled, so isAvailable is
            // false on a device whose adapter is merely off.
            case "isAvailable":
            case "isOn": {
                result.success(BleManager.getInstance().isBlueEnable());
                break;
            }
            // All four permissions must be granted and a location provider must be on before
            // startScan answers the result. On the dialog paths, the result is handed to the
            // dialog listeners and answered later.
            case "startScan": {
                Log.e("FlutterBluePlugin", "收到指令: startScan");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationEnabled()) {
                        startScan(call, result);
                    } else {
                        // Only the OK button carries the call on. Cancelling the dialog gives its
                        // listener the result alone, without the call.
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                                .setMessage(R.string.location_switch)
                                .setNegativeButton(R.string.ok, new LocationDialogClickListener(this, call, result))
                                .setOnCancelListener(new LocationDialogCancelListener(this, result))
                                .show();
                    }
                } else {
                    Log.e("FlutterBluePlugin", "onMethodCall: 缺少权限");
                    // Uses the same pattern as the location dialog, with the permission text.
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                            .setMessage(R.string.permission_text)
                            .setNegativeButton(R.string.ok, new PermissionDialogClickListener(this, call, result))
                            .setOnCancelListener(new PermissionDialogCancelListener(this, result))
                            .show();
                }
                break;
            }
            // Both BLE scanning and classic discovery are stopped. The result is success even if
            // nothing was scanning.
            case "stopScan": {
                stopScan();
                result.success(null);
                break;
            }
            // Merges the two kinds of link. BLE devices come from BleManager's list; classic
            // devices count only while their socket reports connected, so a thread still trying
            // UUIDs is left out.
            case "getConnectedDevices": {
                List<BleDevice> bleDevices = BleManager.getInstance().getAllConnectedDevice();
                Protos.ConnectedDevicesResponse.Builder response = Protos.ConnectedDevicesResponse.newBuilder();
                for (BleDevice bleDevice: bleDevices) {
                    response.addDevices(ProtoConverter.toDevice(bleDevice.getDevice()));
                }
                synchronized (connectThreads) {
                    for (Map.Entry<String, ConnectThread> entry : connectThreads.entrySet()) {
                        ConnectThread thread = entry.getValue();
                        if (thread != null && thread.device != null && thread.socket != null && thread.socket.isConnected()) {
                            response.addDevices(ProtoConverter.toDevice(thread.device));
                        }
                    }
                }
                result.success(response.build().toByteArray());
                break;
            }
            // Answers success as soon as the connection has been started. Dart learns the outcome
            // from later DeviceState events, not from this result.
            case "connect": {
                Protos.ConnectRequest request; // connect的指令请求
                try {
                    Protos.ConnectRequest.Builder builder = Protos.ConnectRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                Log.e("FlutterBluePlugin", "onMethodCall: connect cancelScan()");
                // Both kinds of scan are stopped first so they do not compete with the new
                // connection.
                BleManager.getInstance().getBluetoothAdapter().cancelDiscovery();
                BleManager.getInstance().cancelScan();
                String deviceId = request.getDeviceId();
                // An address that is not valid makes getRemoteDevice throw
                // IllegalArgumentException, which this method does not catch.
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                // Only DEVICE_TYPE_CLASSIC uses the socket path. LE, dual-mode and unknown devices
                // all go to BleManager.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    // The old thread is disconnected before its replacement is stored, keeping one
                    // live thread per address. Holding the lock also keeps the replaced thread's
                    // cleanup from running until the new entry is in place.
                    synchronized (connectThreads) {
                        ConnectThread oldThread = connectThreads.get(deviceId);
                        if (oldThread != null) {
                            oldThread.disconnect();
                        }
                        ConnectThread thread = new ConnectThread(deviceId, device);
                        thread.start();
                        connectThreads.put(deviceId, thread);
                    }
                    result.success(null);
                } else {
                    Log.e("FlutterBluePlugin", "onMethodCall: 低功耗连接开始");
                    // A second connect to a BLE device that is already linked is rejected, whereas
                    // a classic device is always reconnected.
                    if(BleManager.getInstance().isConnected(deviceId)) {
                        Log.e("FlutterBluePlugin", "onMethodCall: 已连接");
                        result.error("already_connected", "connection with device already exists", null);
                        return;
                    }
                    BleManager.getInstance().connect(deviceId, new DeviceConnectionCallback(this, device));
                    result.success(null);
                }
                break;
            }
            case "disconnect":{
                Log.e("FlutterBluePlugin", "onMethodCall: 上层要求断开蓝牙");
                // Here the argument is the plain address string, not a protobuf request.
                String deviceId = (String) call.arguments;
                BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    // Read without the lock, and the result is success whether or not a thread or
                    // BLE link existed.
                    ConnectThread thread = connectThreads.get(deviceId);
                    if (thread != null) {
                        thread.disconnect();
                    }
                } else {
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            BleManager.getInstance().disconnect(bleDevice);
                        }
                    }
                }
                result.success(null);
                break;
            }
            // For classic devices, connected means an entry exists and its socket is connected;
            // otherwise the state is DISCONNECTED. For BLE devices, BleManager's state is used
            // when the device is in its list; otherwise the system reports the GATT state.
            case "deviceState": {
                String deviceId = (String) call.arguments;
                // 验证设备类型
                BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    int state = BluetoothProfile.STATE_DISCONNECTED;
                    synchronized (connectThreads) {
                        if (connectThreads.containsKey(deviceId)) {
                            ConnectThread thread = connectThreads.get(deviceId);
                            if (thread.socket != null && thread.socket.isConnected()) {
                                state = BluetoothProfile.STATE_CONNECTED;
                            }
                        }
                    }
                    result.success(ProtoConverter.toDeviceState(device, state).toByteArray());
                } else {
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            int state = BleManager.getInstance().getConnectState(bleDevice);
                            try {
                                result.success(ProtoConverter.toDeviceState(device, state).toByteArray());
                            } catch (Exception e) {
                                result.error("device_state_error", e.getMessage(), null);
                            }
                            return;
                        }
                    }
                    result.success(ProtoConverter.toDeviceState(device, bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)).toByteArray());
                }
                break;
            }
            // The result only acknowledges the request. The service list follows as a
            // DiscoverServicesResult event. For BLE, the services BleManager already holds are
            // sent, and no new discovery is started here.
            case "discoverServices": {
                String deviceId = (String) call.arguments;
                // 验证设备类型
                BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread connectThread = connectThreads.get(deviceId);
                    if (connectThread != null) {
                        // Acknowledged before the event is sent, so Dart has its answer before the
                        // service list arrives.
                        result.success(null);
                        Protos.DiscoverServicesResult.Builder p = Protos.DiscoverServicesResult.newBuilder();
                        p.setDeviceId(deviceId);
                        for (ConnectThread.Service service : connectThread.services) {
                            p.addServices(ProtoConverter.toService(device, service));
                        }
                        sendToDart("DiscoverServicesResult", p.build().toByteArray());
                    } else {
                        result.error("discover_services_error", "已断开", null);
                    }
                } else {
                    // The device is matched by comparing its MAC string with the requested
                    // address. The first match handles the request and returns.
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            List<BluetoothGattService> servicesBleReturned = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                            result.success(null);
                            Protos.DiscoverServicesResult.Builder p = Protos.DiscoverServicesResult.newBuilder();
                            p.setDeviceId(deviceId);
                            for (BluetoothGattService s : servicesBleReturned) {
                                p.addServices(ProtoConverter.toService(bleDevice.getDevice(), s, BleManager.getInstance().getBluetoothGatt(bleDevice)));
                            }
                            sendToDart("DiscoverServicesResult", p.build().toByteArray());
                            return;
                        }
                    }
                    result.error("discover_services_error", "unknown reason", null);
                }
                break;
            }
            // Unlike discoverServices, this returns the list in the result itself. A BLE device
            // that is not connected gets an empty list with only deviceId set, not an error.
            case "services": {
                String deviceId = (String) call.arguments;
                // 验证设备类型
                BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread connectThread = connectThreads.get(deviceId);
                    if (connectThread != null) {
                        Protos.DiscoverServicesResult.Builder p = Protos.DiscoverServicesResult.newBuilder();
                        p.setDeviceId(deviceId);
                        for (ConnectThread.Service service : connectThread.services) {
                            p.addServices(ProtoConverter.toService(device, service));
                        }
                        result.success(p.build().toByteArray());
                    } else {
                        result.error("get_services_error", "已断开", null);
                    }
                } else {
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            List<BluetoothGattService> servicesBleReturned = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                            // A null list means BleManager holds no GATT for the device, which is
                            // reported as an error rather than as an empty list.
                            if (servicesBleReturned == null) {
                                result.error("get_services_error", "no instance of BluetoothGatt, have you connected first?", null);
                                return;
                            }
                            Log.e("FlutterBluePlugin", "onMethodCall: bluetoothGattServices.size() = " + servicesBleReturned.size());
                            Protos.DiscoverServicesResult.Builder p = Protos.DiscoverServicesResult.newBuilder();
                            p.setDeviceId(deviceId);
                            for (BluetoothGattService s : servicesBleReturned) {
                                p.addServices(ProtoConverter.toService(bleDevice.getDevice(), s, servicesBleReturned));
                            }
                            result.success(p.build().toByteArray());
                            return;
                        }
                    }
                    Log.e("FlutterBluePlugin", "onMethodCall: get_services_error");
                    Protos.DiscoverServicesResult.Builder p = Protos.DiscoverServicesResult.newBuilder();
                    p.setDeviceId(deviceId);
                    result.success(p.build().toByteArray());
                }
                break;
            }
            // Reads never reach the device here. Both paths answer success, then send the stored
            // value as a ReadCharacteristicResponse event.
            case "readCharacteristic": {
                Protos.ReadCharacteristicRequest request; // read指令请求
                try {
                    Protos.ReadCharacteristicRequest.Builder builder = Protos.ReadCharacteristicRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                String deviceId = request.getDeviceId();
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread connectThread = connectThreads.get(deviceId);
                    if (connectThread != null) {
                        // Both the service UUID and the characteristic UUID must match exactly as
                        // strings. The classic read and write characteristics never have their
                        // value set, so only the notify characteristic returns bytes.
                        for (ConnectThread.Service service : connectThread.services) {
                            if (service.uuid.equals(request.getServiceUuid())) {
                                for (ConnectThread.Characteristic characteristic : service.characteristics) {
                                    if (characteristic.uuid.equals(request.getCharacteristicUuid())) {
                                        result.success(null);
                                        Protos.ReadCharacteristicResponse.Builder p = Protos.ReadCharacteristicResponse.newBuilder();
                                        p.setDeviceId(deviceId);
                                        p.setCharacteristic(ProtoConverter.toCharacteristic(device, request.getServiceUuid(), characteristic));
                                        sendToDart("ReadCharacteristicResponse", p.build().toByteArray());
                                        return;
                                    }
                                }
                            }
                        }
                        result.error("read_characteristic_error", "没找到这个", null);
                    } else {
                        result.error("read_characteristic_error", "已断开", null);
                    }
                } else {
                    // No GATT read is started. The response is built from the characteristic
                    // object BleManager already holds, and null means no connected device, service
                    // or characteristic matched.
                    Protos.ReadCharacteristicResponse.Builder p = buildReadCharacteristicResponse(deviceId, request.getServiceUuid(), request.getCharacteristicUuid());
                    if (p != null) {
                        result.success(null);
                        sendToDart("ReadCharacteristicResponse", p.build().toByteArray());
                    } else {
                        result.error("read_characteristic_error", "unknown reason, may occur if readCharacteristic was called before last read finished.", null);
                    }
                }
                break;
            }
            // Classic devices have no descriptors. If a thread exists, the request is echoed back
            // as a response that carries no value.
            case "readDescriptor": {
                Protos.ReadDescriptorRequest request; // readDescriptor请求指令
                try {
                    Protos.ReadDescriptorRequest.Builder builder = Protos.ReadDescriptorRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                String deviceId = request.getDeviceId();
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread thread = connectThreads.get(deviceId);
                    if (thread != null) {
                        Protos.ReadDescriptorRequest.Builder p = Protos.ReadDescriptorRequest.newBuilder();
                        p.setDeviceId(request.getDeviceId());
                        p.setCharacteristicUuid(request.getCharacteristicUuid());
                        p.setDescriptorUuid(request.getDescriptorUuid());
                        p.setServiceUuid(request.getServiceUuid());
                        Protos.ReadDescriptorResponse.Builder response = Protos.ReadDescriptorResponse.newBuilder();
                        response.setRequest(p);
                        result.success(null);
                        sendToDart("ReadDescriptorResponse", response.build().toByteArray());
                    } else {
                        result.error("read_descriptor_error", "已断开", null);
                    }
                } else {
                    // Null covers an unknown device, service or characteristic, and also a missing
                    // descriptor.
                    Protos.ReadDescriptorResponse.Builder response = buildReadDescriptorResponse(deviceId, request.getServiceUuid(), request.getCharacteristicUuid(), request.getDescriptorUuid());
                    if (response != null) {
                        result.success(null);
                        sendToDart("ReadDescriptorResponse", response.build().toByteArray());
                    } else {
                        result.error("read_descriptor_error", "unknown reason, may occur if readCharacteristic was called before last read finished.", null);
                    }
                }
                break;
            }
            // The classic path writes the whole payload straight to the socket on this thread. The
            // BLE path hands it to BleManager, and the write's outcome arrives through
            // WriteCharacteristicCallback.
            case "writeCharacteristic": { // 写特征请求
                Protos.WriteCharacteristicRequest request; // writeCharacteristic请求指令
                try {
                    Protos.WriteCharacteristicRequest.Builder builder = Protos.WriteCharacteristicRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                String deviceId = request.getDeviceId();
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread thread = connectThreads.get(deviceId);
                    // With no thread, the code falls through to the "已断开" error below.
                    if (thread != null) {
                        byte[] value = request.getValue().toByteArray();
                        try {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < value.length; i++) {
                                sb.append("0x" + Integer.toHexString(value[i] & 0xFF) + ",");
                            }
                            Log.e("FlutterBluePlugin", "onMethodCall: 通过SPP通道打印数据  " + sb);
                            try {
                                // Before the socket connects, outputStream is null. The resulting
                                // NullPointerException is not an IOException, so the outer catch
                                // reports it without disconnecting the thread.
                                thread.outputStream.write(value);
                                thread.outputStream.flush();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                // A failed write ends the connection, which in turn sends a
                                // DISCONNECTED event from run().
                                thread.disconnect();
                                result.error("write_characteristic_error", e2.getMessage(), null);
                                return;
                            }
                            result.success(null);
                            Protos.WriteCharacteristicRequest.Builder p = Protos.WriteCharacteristicRequest.newBuilder();
                            p.setDeviceId(deviceId);
                            String charUuid = "";
                            String sUuid = "";
                            // The event always names the first WRITE characteristic of the layout,
                            // whatever UUIDs the request carried.
                            findWrite:
                            for (ConnectThread.Service service : thread.services) {
                                for (ConnectThread.Characteristic c : service.characteristics) {
                                    if (c.properties == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                        charUuid = c.uuid;
                                        sUuid = service.uuid;
                                        break findWrite;
                                    }
                                }
                            }
                            p.setCharacteristicUuid(charUuid);
                            p.setServiceUuid(sUuid);
                            Protos.WriteCharacteristicResponse.Builder response = Protos.WriteCharacteristicResponse.newBuilder();
                            response.setRequest(p);
                            response.setSuccess(true);
                            sendToDart("WriteCharacteristicResponse", response.build().toByteArray());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.error("write_characteristic_error", e.getMessage(), null);
                            return;
                        }
                    }
                    result.error("write_characteristic_error", "已断开", null);
                } else {
                    // Every BLE write goes to serviceUuid and one fixed characteristic, whatever
                    // service and characteristic the request names. success only means the write
                    // was handed to BleManager.
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            // 作写操作，第二参数默认为“fff0”
                            BleManager.getInstance().write(bleDevice, serviceUuid, "0000fff1-0000-1000-8000-00805f9b34fb", request.getValue().toByteArray(), new WriteCharacteristicCallback(this, bleDevice, request));
                            result.success(null);
                            return;
                        }
                    }
                    result.error("write_characteristic_error", "writeCharacteristic failed", null);
                }
                break;
            } // 写特征请求
            // Classic devices accept the request as a no-op once a thread exists. BLE descriptors
            // are written over GATT.
            case "writeDescriptor": { // 写描述请求
                Protos.WriteDescriptorRequest request; // writeDescriptor请求指令
                try {
                    Protos.WriteDescriptorRequest.Builder builder = Protos.WriteDescriptorRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                String deviceId = request.getDeviceId();
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread thread = connectThreads.get(deviceId);
                    if (thread == null) {
                        result.error("write_descriptor_error", "已断开R", null);
                        return;
                    }
                } else {
                    // 找到描述
                    BluetoothGattDescriptor descriptor = findDescriptor(deviceId, request.getServiceUuid(), request.getCharacteristicUuid(), request.getDescriptorUuid());
                    // A null descriptor covers a device, service, characteristic or descriptor
                    // that was not found.
                    if (descriptor != null) {
                        byte[] value = request.getValue().toByteArray();
                        // The value is stored locally first, because writeDescriptor sends the
                        // descriptor's current local value.
                        if (!descriptor.setValue(value)) {
                            result.error("write_descriptor_error", "could not set the local value for descriptor", null);
                            return;
                        }
                        for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                            if (deviceId.equals(bleDevice.getMac())) {
                                // true only means the write was started. Completion is reported to
                                // the GATT callback, not awaited here.
                                if(!BleManager.getInstance().getBluetoothGatt(bleDevice).writeDescriptor(descriptor)) {
                                    result.error("write_descriptor_error", "writeCharacteristic failed", null);
                                    return;
                                }
                                result.success(null);
                                return;
                            }
                        }
                        result.error("write_descriptor_error", "BleDevice failed", null);
                        return;
                    } else {
                        result.error("write_descriptor_error", "writeCharacteristic failed", null);
                        return;
                    }
                }
                result.success(null);
                break;
            } // 写描述请求
            // Classic devices always answer with the notify characteristic. BLE devices turn
            // notifications on only for serviceUuid with enable set, and every other request
            // removes a notify callback.
            case "setNotification": {
                Protos.SetNotificationRequest request; // setNotification请求指令
                try {
                    Protos.SetNotificationRequest.Builder builder = Protos.SetNotificationRequest.newBuilder();
                    builder.mergeFrom((byte[]) call.arguments());
                    request = builder.build();
                } catch (InvalidProtocolBufferException e) {
                    result.error("RuntimeException", e.getMessage(), e);
                    return;
                }
                String deviceId = request.getDeviceId();
                final BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(deviceId);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    ConnectThread thread = connectThreads.get(deviceId);
                    if (thread != null) {
                        // The request's enable flag and UUIDs are not consulted. Enabling and
                        // disabling both answer with the same notify characteristic.
                        result.success(null);
                        String sUuid = "";
                        ConnectThread.Characteristic sCh = null;
                        // 找到 通知通道
                        findNotify:
                        for (ConnectThread.Service service : thread.services) {
                            for (ConnectThread.Characteristic ch : service.characteristics) {
                                if (ch.properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                    sUuid = service.uuid;
                                    sCh = ch;
                                    break findNotify;
                                }
                            }
                        }
                        // Tell Flutter about new values
                        Protos.SetNotificationResponse.Builder p = Protos.SetNotificationResponse.newBuilder();
                        p.setDeviceId(deviceId);
                        // If the layout had no NOTIFY characteristic, sCh would be null here.
                        p.setCharacteristic(ProtoConverter.toCharacteristic(device, sUuid, sCh));
                        sendToDart("SetNotificationResponse", p.build().toByteArray());
                    } else {
                        result.error("set_notification_error", "已断开R", null);
                    }
                } else {
                    if (request.getEnable()) {
                        Log.e("FlutterBluePlugin", "onMethodCall: 关注的特征 " + request.getServiceUuid() + " - " + request.getCharacteristicUuid());
                    } else {
                        Log.e("FlutterBluePlugin", "onMethodCall: 反关注的特征 " + request.getServiceUuid() + " - " + request.getCharacteristicUuid());
                    }
                    for (BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
                        if (deviceId.equals(bleDevice.getMac())) {
                            Log.e("FlutterBluePlugin", "onNotifySuccess: 比较 - 关注成功" + request.getServiceUuid() + " - 0000fff0-0000-1000-8000-00805f9b34fb");
                            // For example, enable=true with service "0000fff0-…" starts notify.
                            // enable=false, or any other service, goes to the removal branch,
                            // which is keyed by the requested characteristic UUID.
                            if (request.getEnable()&& serviceUuid.equals(request.getServiceUuid())) {
                                BleManager.getInstance().notify(bleDevice, serviceUuid, secondaryServiceUuid, new NotifyCallback(this, request, bleDevice, deviceId));
                                result.success(null);
                            } else {
                                // Returns without a SetNotificationResponse event, so disabling is
                                // confirmed only by the result.
                                BleManager.getInstance().removeNotifyCallback(bleDevice, request.getCharacteristicUuid());
                                result.success(null);
                                return;
                            }
                            // After notify starts, the requested service and characteristic are
                            // looked up in the held services only to build the response event. If
                            // either is missing, no event is sent, although the result already
                            // reported success.
                            List<BluetoothGattService> bleServices =  BleManager.getInstance().getBluetoothGattServices(bleDevice);
                            BluetoothGattService uuidService = null;
                            for (BluetoothGattService service: bleServices) {
                                if (service.getUuid().toString().equals(request.getServiceUuid())) {
                                    uuidService = service;
                                    break;
                                }
                            }
                            if (uuidService!=null) {
                                BluetoothGattCharacteristic characteristic = null;
                                for (BluetoothGattCharacteristic uuidCharacteristic: BleManager.getInstance().getBluetoothGattCharacteristics(uuidService)) {
                                    if (uuidCharacteristic.getUuid().toString().equals(request.getCharacteristicUuid())) {
                                        characteristic = uuidCharacteristic;
                                        break;
                                    }
                                }
                                if (characteristic != null) {
                                    // Tell Flutter about new values
                                    Protos.SetNotificationResponse.Builder p = Protos.SetNotificationResponse.newBuilder();
                                    p.setDeviceId(deviceId);
                                    p.setCharacteristic(ProtoConverter.toCharacteristic(bleDevice.getDevice(), characteristic, BleManager.getInstance().getBluetoothGatt(bleDevice)));
                                    sendToDart("SetNotificationResponse", p.build().toByteArray());
                                }
                            }
                            return;
                        }
                    }
                    // Reached only when no connected BLE device matched the address.
                    result.error("set_notification_error", "set_notification_error", null);
                    break;
                }
                break;
            }
            default: {result.notImplemented(); break;}
        }
    }

    /**
     * Handles only request code 1452. Any denied entry fails the pending result; otherwise the
     * pending scan starts. An empty grantResults array, which Android delivers when the request is
     * interrupted, skips the loop and starts the scan.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1452) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    pendingResult.error("no_permissions",
                            "flutter_blue plugin requires location permissions for scanning", null);
                    pendingResult = null;
                    pendingCall = null;
                    return true;
                }
            }
            startScan(pendingCall, pendingResult);
            return true;
        }
        return false;
    }

    /**
     * Returns the first connected device, service and characteristic whose UUID strings match, or
     * null. TextUtils.equals is case-sensitive and UUID.toString() is lowercase, so a request with
     * "0000FFF0-…" finds nothing.
     */
    private Protos.ReadCharacteristicResponse.Builder buildReadCharacteristicResponse(String deviceId, String serviceUuid, String characteristicUuid) {
        for(BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
            if (deviceId.equals(bleDevice.getMac())) {
                // These are the services BleManager already holds for the device. No discovery
                // happens here.
                List<BluetoothGattService> uuidGattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                for(BluetoothGattService uuidService: uuidGattServices) {
                    if (TextUtils.equals(uuidService.getUuid().toString(), serviceUuid)) {
                        List<BluetoothGattCharacteristic> uuidGattCharacteristics = uuidService.getCharacteristics();
                        for(BluetoothGattCharacteristic characteristic: uuidGattCharacteristics) {
                            if (TextUtils.equals(characteristic.getUuid().toString(), characteristicUuid)) {
                                Protos.ReadCharacteristicResponse.Builder p = Protos.ReadCharacteristicResponse.newBuilder();
                                p.setDeviceId(bleDevice.getDevice().getAddress());
                                p.setCharacteristic(ProtoConverter.toCharacteristic(bleDevice.getDevice(), characteristic, uuidGattServices));
                                return p;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same matching rules as buildReadCharacteristicResponse, but returns the
     * characteristic object itself, or null.
     */
    final BluetoothGattCharacteristic findCharacteristic(String deviceId, String serviceUuid, String characteristicUuid) {
        for(BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
            if (deviceId.equals(bleDevice.getMac())) {
                List<BluetoothGattService> uuidGattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                for(BluetoothGattService uuidService: uuidGattServices) {
                    if (TextUtils.equals(uuidService.getUuid().toString(), serviceUuid)) {
                        for(BluetoothGattCharacteristic uuidCharacteristic: uuidService.getCharacteristics()) {
                            if (TextUtils.equals(uuidCharacteristic.getUuid().toString(), characteristicUuid)) {
                                return uuidCharacteristic;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the descriptor object itself, or null. A descriptorUuid that is not a valid UUID
     * string makes UUID.fromString throw IllegalArgumentException.
     */
    private BluetoothGattDescriptor findDescriptor(String deviceId, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        for(BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
            if (deviceId.equals(bleDevice.getMac())) {
                List<BluetoothGattService> uuidGattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                for(BluetoothGattService uuidService: uuidGattServices) {
                    if (TextUtils.equals(uuidService.getUuid().toString(), serviceUuid)) {
                        for(BluetoothGattCharacteristic uuidCharacteristic: uuidService.getCharacteristics()) {
                            if (TextUtils.equals(uuidCharacteristic.getUuid().toString(), characteristicUuid)) {
                                return uuidCharacteristic.getDescriptor(UUID.fromString(descriptorUuid));
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the response from the descriptor's local value, the one set by a previous read or
     * write. It returns null on any miss, including a characteristic that lacks the descriptor.
     */
    private Protos.ReadDescriptorResponse.Builder buildReadDescriptorResponse(String deviceId, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        for(BleDevice bleDevice: BleManager.getInstance().getAllConnectedDevice()) {
            if (deviceId.equals(bleDevice.getMac())) {
                List<BluetoothGattService> uuidGattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                for(BluetoothGattService uuidService: uuidGattServices) {
                    if (TextUtils.equals(uuidService.getUuid().toString(), serviceUuid)) {
                        for(BluetoothGattCharacteristic uuidCharacteristic: uuidService.getCharacteristics()) {
                            if (TextUtils.equals(uuidCharacteristic.getUuid().toString(), characteristicUuid)) {
                                final BluetoothGattDescriptor descriptor = uuidCharacteristic.getDescriptor(UUID.fromString(descriptorUuid));
                                if (descriptor == null) {
                                    return null;
                                }
                                Protos.ReadDescriptorRequest.Builder p = Protos.ReadDescriptorRequest.newBuilder();
                                p.setDeviceId(deviceId);
                                p.setCharacteristicUuid(descriptor.getCharacteristic().getUuid().toString());
                                p.setDescriptorUuid(descriptor.getUuid().toString());
                                // A primary service is reported directly. A secondary one is
                                // reported under the primary service that includes it, with its
                                // own UUID as secondaryServiceUuid.
                                if (descriptor.getCharacteristic().getService().getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                                    p.setServiceUuid(descriptor.getCharacteristic().getService().getUuid().toString());
                                } else {
                                    // 次要服务：找到包含它的主服务
                                    for (BluetoothGattService s : uuidGattServices) {
                                        for (BluetoothGattService included : s.getIncludedServices()) {
                                            if (included.getUuid().equals(descriptor.getCharacteristic().getService().getUuid())) {
                                                p.setServiceUuid(s.getUuid().toString());
                                                p.setSecondaryServiceUuid(included.getUuid().toString());
                                                // The break leaves only the inner loop. If two
                                                // primary services include the same secondary
                                                // service, the last one scanned sets serviceUuid.
                                                break;
                                            }
                                        }
                                    }
                                }
                                Protos.ReadDescriptorResponse.Builder p2 = Protos.ReadDescriptorResponse.newBuilder();
                                p2.setRequest(p);
                                // ByteString.copyFrom copies the array, so later changes to the
                                // descriptor's value do not change the response.
                                p2.setValue(ByteString.copyFrom(descriptor.getValue()));
                                return p2;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The BLE scan always starts. Classic discovery starts now only if the adapter is on;
     * otherwise it waits for the enable request (code 10089) to come back with RESULT_OK. The
     * result is answered immediately in both cases.
     */
    private void startScan(MethodCall call, Result result) {
        Log.e("FlutterBluePlugin", "startScan: 开始扫描");
        BleManager.getInstance().scan(new ScanListener(this));
        // onMethodCall has already refused calls while Bluetooth is off. This branch is therefore
        // reached when Bluetooth was turned off in the meantime, or through the delayed permission
        // and location paths.
        if (!BleManager.getInstance().isBlueEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 10089);
        } else {
            startClassicScan();
        }
        // Exceptions from replying are only printed, so a scan resumed by a dialog or settings
        // return never fails on the reply itself.
        try {
            result.success(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers found devices plus the start and end of discovery. DiscoveryReceiver receives all
     * three actions.
     */
    private IntentFilter createScanFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    /**
     * 扫描经典蓝牙
     */
    private void startClassicScan() {
        // The receiver is unregistered before it is registered again, so repeated scans never
        // register it twice. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is caught.
        scanResults.clear();
        try {
            activity.unregisterReceiver(classicScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.registerReceiver(classicScanReceiver, createScanFilter());
        Log.e("FlutterBluePlugin", "startClassicBluetoothScan: 开始经典蓝牙搜索");
        if (BleManager.getInstance().getBluetoothAdapter().getBondedDevices().size() > 0) {
            // A2DP is only queried when bonded devices exist.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(activity, new A2dpServiceListener(this), BluetoothProfile.A2DP);
        }
        // startDiscovery returns immediately. Found devices and the finish arrive later through
        // classicScanReceiver.
        BleManager.getInstance().getBluetoothAdapter().startDiscovery();
    }

    // 当 FlutterActivity 销毁
    @Override
    public boolean onViewDestroy(FlutterNativeView flutterView) {
        // Disconnecting inside the lock is safe: each thread's cleanup waits for the same lock, so
        // the map cannot change during iteration. Returning false tells Flutter the plugin is not
        // keeping the native view.
        Log.e("FlutterBluePlugin", "onViewDestroy: FlutterActivity 关闭");
        stopScan();
        try {
            synchronized(connectThreads) {
                for (Map.Entry<String, ConnectThread> entry : connectThreads.entrySet()) {
                    ConnectThread thread = entry.getValue();
                    thread.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty catches ignore the exception thrown when a receiver was never registered or
        // has already been removed.
        try {
            activity.unregisterReceiver(classicScanReceiver);
        } catch (Exception e) {
        }
        try{
            activity.unregisterReceiver(adapterStateReceiver);
        } catch(Exception e){
        }
        return false;
    }

    /**
     * Only the BLE cancel is guarded. cancelDiscovery returns false when no discovery is running.
     */
    final void stopScan() {
        try {
            Log.e("FlutterBluePlugin", "stopScan: cancelScan()");
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BleManager.getInstance().getBluetoothAdapter().cancelDiscovery();
    }

    /**
     * Code 10089 adds classic discovery once Bluetooth has been enabled; the BLE scan was already
     * requested by startScan. Code 100200 re-checks location after the settings screen. Only 10089
     * returns true; every other code, including 100200, returns false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10089) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth has been enabled
                startClassicScan();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Only a cancel shows the toast. Any other result code is consumed silently.
                Toast.makeText(activity, "Please enable Bluetooth", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (requestCode == 100200) {
            // The user may have backed out without changing anything, so the providers are checked
            // again instead of trusting the result code.
            if(isLocationEnabled()) {
                startScan(locationPendingCall, locationPendingResult);
            } else { // 相当于跟权限一个流程
                locationPendingResult.error("no_permissions", "flutter_blue plugin requires location switch for scanning", null);
                locationPendingResult = null;
                locationPendingCall = null;
            }
        }
        return false;
    }

    /**
     * Called from socket threads and from the channel handler alike. runOnUiThread runs the task
     * at once when already on the UI thread and otherwise posts it, since Flutter channels must be
     * used from the platform thread.
     */
    void sendToDart(final String type, final byte[] data) {
        activity.runOnUiThread(new DataSendTask(this, type, data));
    }
}
