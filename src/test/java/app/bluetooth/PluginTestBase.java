package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Looper;

import e.a.a.a.ActivityRegistrar;
import e.a.a.a.Messenger;
import e.a.a.a.m;
import e.a.a.a.o;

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
    static final String METHODS = "plugins.flutterblue.example/flutter_blue/methods";
    static final String STATE = "plugins.flutterblue.example/flutter_blue/state";

    final List<m> dartCalls = new ArrayList<>();
    final List<Object> events = new ArrayList<>();
    BluetoothAdapter adapter;
    ActivityController<Activity> controller;
    Activity activity;
    Messenger messenger;
    ActivityRegistrar registrar;

    /** What the Dart side got back for one method call. */
    static class Reply implements o.Result {
        boolean answered;
        boolean notImplemented;
        Object value;
        String error;

        @Override
        public void a(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void a(String code, String message, Object details) {
            answered = true;
            error = code;
        }

        @Override
        public void a() {
            answered = true;
            notImplemented = true;
        }
    }

    @Before
    public void registerPlugin() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        setLocation(true);
        messenger = new Messenger(new Messenger.DartSide() {
            @Override
            public void onMethodCall(String channel, m call) {
                dartCalls.add(call);
            }

            @Override
            public void onEvent(String channel, Object event) {
                events.add(event);
            }
        });
        registrar = new ActivityRegistrar(activity, messenger);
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
        messenger.invoke(METHODS, method, arguments, reply);
        idle();
        return reply;
    }

    /** The arguments of each call that the plug-in made to the Dart side under that method name. */
    List<byte[]> sent(String method) {
        idle();
        List<byte[]> found = new ArrayList<>();
        for (m call : dartCalls) {
            if (call.a.equals(method)) {
                found.add((byte[]) call.b);
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    BluetoothDevice device(String address, int type, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setType(type);
        shadowOf(device).setName(name);
        return device;
    }
}
