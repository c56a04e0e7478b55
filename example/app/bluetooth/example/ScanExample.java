/*
 * Runs the plug-in end to end under Robolectric and prints what crosses the channel. scan prepares
 * the Android side and registers the plug-in through an ActivityRegistrar bound to a Messenger
 * whose Dart side prints every call and event. It then issues method calls through invoke. invoke
 * idles the main looper after each call, and scan idles after the discovery broadcast, so replies
 * and plug-in callbacks print in the order the calls were made. describe decodes ScanResult
 * payloads and shows any other payload by its size.
 */
package app.bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import app.bluetooth.FlutterBluePlugin;
import app.bluetooth.Protos;
import io.flutter.plugin.common.ActivityRegistrar;
import io.flutter.plugin.common.Messenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the Flutter host: registers the plug-in, makes devices visible, calls it as the Dart side would. */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    /**
     * Every invoke below addresses this method channel name.
     */
    static final String METHODS = "plugins.flutterblue.example/flutter_blue/methods";

    @Test
    public void scan() {
        // 1. Android: an activity, Bluetooth on, permissions granted, GPS on
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth is switched on through the shadow, before the plug-in is registered.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both location permissions and the two Bluetooth permissions are granted together, so no
        // permission prompt path is taken during the calls.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // GPS is reported as enabled, so location services count as on during the scan.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // 2. One LE device, stored before startScan: flags, complete name "Sensor", 16-bit service UUID 0x180D
        byte[] record = {0x02, 0x01, 0x06, 0x07, 0x09, 'S', 'e', 'n', 's', 'o', 'r', 0x03, 0x03, 0x0D, 0x18};
        BluetoothDevice le = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The result is built from the raw bytes with RSSI -60 and timestamp 0, and the shadow
        // scanner delivers it to whatever scan callback the plug-in registers.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(le, ScanRecord.parseFromBytes(record), -60, 0L));

        // 3. The host: a messenger whose Dart side prints what it gets, a registrar, the plug-in
        Messenger messenger = new Messenger(new Messenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call) {
                System.out.println("call " + call.method + ": " + describe(call));
            }

            @Override
            public void onEvent(String channel, Object event) {
                System.out.println("event " + channel + ": " + event);
            }
        });
        // Registration must come before any invoke, or the method channel has no handler.
        FlutterBluePlugin.registerWith(new ActivityRegistrar(activity, messenger));

        // 4. The Dart side's calls
        invoke(messenger, "isAvailable", false);
        // Only the state reply is a serialized BluetoothState, so only it is decoded; the other
        // replies are printed as received.
        invoke(messenger, "state", true);
        invoke(messenger, "startScan", false);

        // classic discovery finds one device
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(classic).setName("Printer");
        // This stands in for the system's discovery broadcast. EXTRA_RSSI is put as a short
        // because Android sends it as a short extra.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classic).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        // Runs the broadcast receivers queued on the main looper, so the classic result prints
        // before stopScan.
        idle();

        invoke(messenger, "stopScan", false);
    }

    /**
     * Sends one method call with null arguments and prints whichever of the three Result outcomes
     * arrives, prefixed with the method name.
     */
    static void invoke(Messenger messenger, final String method, final boolean decodeState) {
        messenger.invoke(METHODS, method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                try {
                    // A payload that fails to parse, or a non-byte[] result under decodeState, is
                    // printed as the exception and not thrown.
                    System.out.println("reply " + method + ": " + (decodeState ? Protos.BluetoothState.parseFrom((byte[]) result).getState() : result));
                } catch (Exception e) {
                    System.out.println("reply " + method + ": " + e);
                }
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("reply " + method + ": error " + code + " (" + message + ")");
            }

            @Override
            public void notImplemented() {
                System.out.println("reply " + method + ": not implemented");
            }
        });
        // Drains the main looper, so a reply posted there prints before invoke returns.
        idle();
    }

    static String describe(MethodCall call) {
        // Only ScanResult payloads are parsed. Other byte[] arguments print as a length, and
        // anything else prints through String.valueOf, which gives "null" for null.
        if (!"ScanResult".equals(call.method)) {
            return call.arguments instanceof byte[] ? ((byte[]) call.arguments).length + " bytes" : String.valueOf(call.arguments);
        }
        try {
            // A payload that is not a valid ScanResult returns the exception text as the
            // description.
            Protos.ScanResult r = Protos.ScanResult.parseFrom((byte[]) call.arguments);
            return "id=" + r.getDevice().getRemoteId() + " name=" + r.getDevice().getName() + " rssi=" + r.getRssi()
                    + " advertisedName=" + r.getAdvertisementData().getName()
                    + " serviceUuids=" + r.getAdvertisementData().getServiceUuidList();
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void idle() {
        // Runs every task queued on the main looper up to the current shadow clock time, without
        // advancing that time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
