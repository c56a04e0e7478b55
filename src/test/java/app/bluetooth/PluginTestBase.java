/*
 * Shared Robolectric fixture: before each test it enables the default adapter, builds a resumed
 * Activity, grants the location and Bluetooth permissions, turns GPS on and registers
 * FlutterBluePlugin through an ActivityRegistrar. That registrar's Messenger records what the
 * plug-in sends to Dart, and the view is destroyed after each test. Tests drive the plug-in with
 * call(), read what it sent through sent() or events, and drain the main looper with idle() or
 * waitFor(), because the plug-in's answers and broadcasts arrive through that looper.
 */
package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Looper;

import io.flutter.plugin.common.ActivityRegistrar;
import io.flutter.plugin.common.Messenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registers the plug-in through the host stand-in, with Bluetooth on, permissions granted and location on. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    /**
     * Channel names the plug-in registers on: call() invokes on METHODS, and listen and cancel use
     * STATE.
     */
    static final String METHODS = "plugins.flutterblue.example/flutter_blue/methods";
    static final String STATE = "plugins.flutterblue.example/flutter_blue/state";

    /**
     * Filled by the DartSide below with the method calls the plug-in makes to Dart and with stream
     * events. JUnit builds a new instance per test, so each test sees only its own.
     */
    final List<MethodCall> dartCalls = new ArrayList<>();
    final List<Object> events = new ArrayList<>();
    BluetoothAdapter adapter;
    ActivityController<Activity> controller;
    Activity activity;
    Messenger messenger;
    ActivityRegistrar registrar;

    /** What the Dart side got back for one method call. */
    static class Reply implements MethodChannel.Result {
        /**
         * Set by whichever of the three answers arrives. If it is still false, the plug-in has not
         * answered yet, as when it waits on a permission prompt.
         */
        boolean answered;
        boolean notImplemented;
        Object value;
        String error;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            // Only the code is kept; the message and details are dropped, so tests compare codes
            // alone.
            error = code;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    @Before
    public void registerPlugin() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // setup() takes the Activity through create, start and resume before the plug-in is
        // registered.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        setLocation(true);
        messenger = new Messenger(new Messenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call) {
                dartCalls.add(call);
            }

            @Override
            public void onEvent(String channel, Object event) {
                events.add(event);
            }
        });
        registrar = new ActivityRegistrar(activity, messenger);
        // A fresh registration per test, undone by destroyView in the @After method.
        FlutterBluePlugin.registerWith(registrar);
    }

    @After
    public void destroyView() {
        registrar.destroyView();
    }

    void setLocation(boolean on) {
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // The plug-in may answer later on the main looper, so the queue is drained before the
        // Reply is returned. The Reply can still come back unanswered when the plug-in is waiting
        // on a prompt.
        messenger.invoke(METHODS, method, arguments, reply);
        idle();
        return reply;
    }

    /** The arguments of each call that the plug-in made to the Dart side under that method name. */
    List<byte[]> sent(String method) {
        // Draining first makes sure calls the plug-in posted are recorded before they are
        // filtered.
        idle();
        List<byte[]> found = new ArrayList<>();
        for (MethodCall call : dartCalls) {
            if (call.method.equals(method)) {
                // Assumes the plug-in sends byte arrays as arguments under that method name;
                // anything else fails the cast.
                found.add((byte[]) call.arguments);
            }
        }
        return found;
    }

    static void idle() {
        // Runs what is due on the main looper now; tasks posted with a later delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus idle(), about 5 s in all, before the final check
        // fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    BluetoothDevice device(String address, int type, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Type and name are set on the shadow, so code that reads getType and getName sees an LE
        // or classic device with that name.
        shadowOf(device).setType(type);
        shadowOf(device).setName(name);
        return device;
    }
}
