// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The manager: scanning, connections and GATT operations, one instance. */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // failure codes
    private static final int TIMED_OUT = 100;
    private static final int GATT_ERROR = 101;
    private static final int UNAVAILABLE = 102;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private boolean logging;
    private int reconnectCount;
    private int chunkSize = 20;
    private int opTimeout = 5000;
    private long reconnectInterval;
    private long connectTimeout = 10000;
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private ScanCallback scanCallback;
    private BleScanCallback scanListener;
    private final Map<String, BleDevice> seen = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
        // a new registration starts with no devices and no scan
        conns.clear();
        scanCallback = null;
    }

    public void enableLog(boolean enabled) {
        logging = enabled;
    }

    public void setReConnectCount(int count, long intervalMs) {
        reconnectCount = count;
        reconnectInterval = intervalMs;
    }

    public void setSplitWriteNum(int size) {
        chunkSize = size;
    }

    public void setConnectOverTime(long ms) {
        connectTimeout = ms;
    }

    public void setOperateTimeout(int ms) {
        opTimeout = ms;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void scan(final BleScanCallback listener) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanCallback != null) {
            listener.onScanStarted(false);
            return;
        }
        seen.clear();
        scanListener = listener;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                if (scanCallback != this) {
                    return;
                }
                ScanRecord rec = r.getScanRecord();
                BleDevice dev = new BleDevice(r.getDevice(), r.getRssi(), rec == null ? null : rec.getBytes());
                seen.put(dev.getMac(), dev);
                listener.onScanning(dev);
            }

            @Override
            public void onScanFailed(int code) {
                log("scan failed " + code);
                if (scanCallback == this) {
                    scanCallback = null;
                    listener.onScanStarted(false);
                }
            }
        };
        listener.onScanStarted(true);
        scanner.startScan(scanCallback);
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
        scanListener.onScanFinished(new ArrayList<>(seen.values()));
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> out = new ArrayList<>();
        for (Conn c : conns.values()) {
            if (c.state == STATE_CONNECTED) {
                out.add(c.dev);
            }
        }
        return out;
    }

    public boolean isConnected(String mac) {
        return getConnectState(mac) == STATE_CONNECTED;
    }

    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Conn c = new Conn(new BleDevice(device, 0, null), callback);
        conns.put(device.getAddress(), c);
        callback.onStartConnect();
        c.attempt(reconnectCount);
    }

    public void disconnect(BleDevice dev) {
        final Conn c = conns.get(dev.getMac());
        if (c == null) {
            return;
        }
        c.active = true;
        if (c.gatt == null) {
            c.disconnected(0);
            return;
        }
        handler.removeCallbacks(c.timeout);
        // in case the stack never answers
        c.timeout = () -> c.disconnected(0);
        handler.postDelayed(c.timeout, opTimeout);
        c.gatt.disconnect();
    }

    public int getConnectState(BleDevice dev) {
        return getConnectState(dev.getMac());
    }

    private int getConnectState(String mac) {
        Conn c = conns.get(mac);
        return c == null ? STATE_DISCONNECTED : c.state;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice dev) {
        Conn c = conns.get(dev.getMac());
        return c == null ? null : c.gatt;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice dev) {
        return getBluetoothGatt(dev) == null ? null : getBluetoothGatt(dev).getServices();
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    public void setMtu(BleDevice dev, int mtu, final BleMtuChangedCallback callback) {
        final Conn c = connected(dev);
        if (c == null) {
            post(() -> callback.onSetMTUFailure(fail(UNAVAILABLE, "not connected")));
            return;
        }
        c.mtuCb = callback;
        c.mtuTimeout = () -> c.mtuResult(0, fail(TIMED_OUT, "requestMtu timed out"));
        handler.postDelayed(c.mtuTimeout, opTimeout);
        // Any MTU is passed straight to requestMtu in this stub, unlike FastBle's own setMtu,
        // which fails at once through onSetMTUFailure for values above 512 or below 23.
        if (!c.gatt.requestMtu(mtu)) {
            post(() -> c.mtuResult(0, fail(GATT_ERROR, "requestMtu refused")));
        }
    }

    public void write(BleDevice dev, String serviceUuid, String characteristicUuid, byte[] data, final BleWriteCallback callback) {
        Conn c = connected(dev);
        BluetoothGattCharacteristic ch = c == null ? null : find(c.gatt, serviceUuid, characteristicUuid);
        if (ch == null) {
            post(() -> callback.onWriteFailure(fail(UNAVAILABLE, characteristicUuid + " not available")));
            return;
        }
        List<byte[]> chunks = new ArrayList<>();
        for (int off = 0; off < data.length || chunks.isEmpty(); off += chunkSize) {
            chunks.add(Arrays.copyOfRange(data, off, Math.min(data.length, off + chunkSize)));
        }
        c.writeCb = callback;
        c.writeCh = ch;
        c.chunks = chunks;
        c.sent = 0;
        c.writeNext();
    }

    public void notify(BleDevice dev, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        final Conn c = connected(dev);
        BluetoothGattCharacteristic ch = c == null ? null : find(c.gatt, serviceUuid, characteristicUuid);
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            post(() -> callback.onNotifyFailure(fail(UNAVAILABLE, "cannot enable notifications on " + characteristicUuid)));
            return;
        }
        final UUID id = ch.getUuid();
        c.notifyCbs.put(id, callback);
        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
        if (d == null) {
            post(callback::onNotifySuccess);
            return;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Runnable t = () -> c.notifyResult(id, fail(TIMED_OUT, "notification setup timed out"));
        c.notifyTimeouts.put(id, t);
        handler.postDelayed(t, opTimeout);
        if (!c.gatt.writeDescriptor(d)) {
            post(() -> c.notifyResult(id, fail(GATT_ERROR, "writeDescriptor refused")));
        }
    }

    public void removeNotifyCallback(BleDevice dev, String characteristicUuid) {
        Conn c = conns.get(dev.getMac());
        if (c != null) {
            // stop delivering its values
            c.notifyCbs.remove(UUID.fromString(characteristicUuid));
        }
    }

    private Conn connected(BleDevice dev) {
        return getConnectState(dev) == STATE_CONNECTED ? conns.get(dev.getMac()) : null;
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, String service, String characteristic) {
        BluetoothGattService s = g.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private static BleException fail(int code, String description) {
        return new BleException(code, description);
    }

    private static BleException status(int status, String what) {
        return status == GATT_SUCCESS ? null : fail(GATT_ERROR, what + " failed, status " + status);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void log(String msg) {
        if (logging) {
            Log.d("BleManager", msg);
        }
    }

    /** One device's connection, and its GATT callback; GATT events are handled on the main thread. */
    private final class Conn extends BluetoothGattCallback {
        final BleDevice dev;
        final BleGattCallback cb;
        BluetoothGatt gatt;
        int state = STATE_CONNECTING;
        int retriesLeft;
        int sent;
        boolean active;
        Runnable timeout;
        Runnable mtuTimeout;
        Runnable writeTimeout;
        BleMtuChangedCallback mtuCb;
        BleWriteCallback writeCb;
        BluetoothGattCharacteristic writeCh;
        List<byte[]> chunks;
        final Map<UUID, BleNotifyCallback> notifyCbs = new HashMap<>();
        final Map<UUID, Runnable> notifyTimeouts = new HashMap<>();

        Conn(BleDevice dev, BleGattCallback cb) {
            this.dev = dev;
            this.cb = cb;
        }

        boolean current() {
            return conns.get(dev.getMac()) == this;
        }

        void attempt(int retries) {
            if (!current()) {
                return;
            }
            log("connecting " + dev.getMac());
            retriesLeft = retries;
            timeout = () -> failAttempt(fail(TIMED_OUT, "connect timed out"));
            handler.postDelayed(timeout, connectTimeout);
            gatt = dev.getDevice().connectGatt(context, false, this);
        }

        // stop the timer, let go of the GATT (and of this connection)
        BluetoothGatt release(boolean forget) {
            handler.removeCallbacks(timeout);
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.close();
            }
            if (forget) {
                conns.remove(dev.getMac());
                state = STATE_DISCONNECTED;
            }
            return g;
        }

        void failAttempt(BleException why) {
            log("connect attempt failed: " + why);
            if (gatt != null) {
                gatt.disconnect();
            }
            release(false);
            if (!current()) {
                return;
            }
            if (retriesLeft > 0) {
                handler.postDelayed(() -> attempt(retriesLeft - 1), reconnectInterval);
            } else {
                release(true);
                cb.onConnectFail(dev, why);
            }
        }

        void disconnected(int status) {
            if (current()) {
                cb.onDisConnected(active, dev, release(true), status);
            }
        }

        void mtuResult(int mtu, BleException err) {
            BleMtuChangedCallback m = mtuCb;
            if (m == null) {
                return;
            }
            mtuCb = null;
            handler.removeCallbacks(mtuTimeout);
            if (err == null) {
                m.onMtuChanged(mtu);
            } else {
                m.onSetMTUFailure(err);
            }
        }

        void writeNext() {
            writeCh.setValue(chunks.get(sent));
            writeTimeout = () -> writeResult(fail(TIMED_OUT, "write timed out"));
            handler.postDelayed(writeTimeout, opTimeout);
            if (!gatt.writeCharacteristic(writeCh)) {
                post(() -> writeResult(fail(GATT_ERROR, "write refused")));
            }
        }

        void writeResult(BleException err) {
            BleWriteCallback w = writeCb;
            if (w == null) {
                return;
            }
            handler.removeCallbacks(writeTimeout);
            if (err != null) {
                writeCb = null;
                w.onWriteFailure(err);
                return;
            }
            sent++;
            boolean done = sent == chunks.size();
            if (done) {
                writeCb = null;
            }
            w.onWriteSuccess(sent, chunks.size(), chunks.get(sent - 1));
            if (!done && writeCb == w) {
                writeNext();
            }
        }

        void notifyResult(UUID id, BleException err) {
            Runnable t = notifyTimeouts.remove(id);
            if (t == null) {
                return;
            }
            handler.removeCallbacks(t);
            BleNotifyCallback n = err == null ? notifyCbs.get(id) : notifyCbs.remove(id);
            if (n != null && err == null) {
                n.onNotifySuccess();
            } else if (n != null) {
                n.onNotifyFailure(err);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (g != gatt) {
                    return;
                }
                log("state " + dev.getMac() + " status=" + status + " newState=" + newState);
                if (newState == STATE_CONNECTED && status == GATT_SUCCESS) {
                    // connected once services are known
                    if (state != STATE_CONNECTING || g.discoverServices()) {
                        return;
                    }
                    failAttempt(fail(GATT_ERROR, "discoverServices refused"));
                } else if (active || state == STATE_CONNECTED) {
                    disconnected(status);
                } else {
                    failAttempt(fail(GATT_ERROR, "connection failed, status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (g != gatt || state != STATE_CONNECTING) {
                    return;
                }
                if (status != GATT_SUCCESS) {
                    failAttempt(status(status, "service discovery"));
                    return;
                }
                handler.removeCallbacks(timeout);
                state = STATE_CONNECTED;
                cb.onConnectSuccess(dev, g, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> {
                if (g == gatt) {
                    mtuResult(mtu, status(status, "MTU change"));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            post(() -> {
                if (g == gatt && ch == writeCh) {
                    writeResult(status(status, "write"));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> {
                if (g == gatt) {
                    notifyResult(d.getCharacteristic().getUuid(), status(status, "CCCD write"));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            post(() -> {
                BleNotifyCallback n = g == gatt ? notifyCbs.get(ch.getUuid()) : null;
                if (n != null) {
                    n.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }
    }
}
