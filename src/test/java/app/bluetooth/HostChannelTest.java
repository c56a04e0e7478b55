/*
 * Checks the plug-in's answers on the methods channel once it is registered: availability, on/off
 * and state bytes, the adapter-state event stream, setLogLevel, unknown methods and requests that
 * fail to parse. Every call goes through PluginTestBase.call, which drains the main looper before
 * the Reply is read. The stream test listens and cancels on the state channel through the same
 * messenger.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.clj.fastble.BleManager;

import org.junit.Test;

/** Registration, availability, adapter state, its stream, log level, bad calls. */
public class HostChannelTest extends PluginTestBase {

    @Test
    public void registerWithSetsUpChannelsManagerAndListeners() {
        // Registration hands BleManager the very adapter the fixture enabled, so the plug-in and
        // the manager see one adapter.
        assertEquals(Boolean.TRUE, call("isAvailable", null).value);
        assertSame(adapter, BleManager.getInstance().getBluetoothAdapter());
        // Only the plug-in's own request codes are claimed: 10089 counts as handled even when
        // cancelled, while code 1 is left unhandled.
        assertTrue(registrar.onActivityResult(10089, Activity.RESULT_CANCELED, null));
        assertFalse(registrar.onActivityResult(1, Activity.RESULT_OK, null));
        assertTrue(registrar.onRequestPermissionsResult(1452, new String[0], new int[0]));
    }

    @Test
    public void availabilityAndTheBluetoothOffGuard() throws Exception {
        assertEquals(Boolean.TRUE, call("isOn", null).value);
        // Switching the adapter off flips isAvailable as well as isOn. stopScan is then refused
        // with bluetooth_unavailable, while state still answers, with OFF.
        shadowOf(adapter).setEnabled(false);
        assertEquals(Boolean.FALSE, call("isAvailable", null).value);
        assertEquals(Boolean.FALSE, call("isOn", null).value);
        assertEquals(Protos.BluetoothState.State.OFF, Protos.BluetoothState.parseFrom((byte[]) call("state", null).value).getState());
        assertEquals("bluetooth_unavailable", call("stopScan", null).error);
    }

    @Test
    public void stateAnswersBluetoothStateBytes() throws Exception {
        Reply reply = call("state", null);
        assertEquals(Protos.BluetoothState.State.ON, Protos.BluetoothState.parseFrom((byte[]) reply.value).getState());
    }

    @Test
    public void stateStreamSendsBroadcastStatesUntilCancelled() throws Exception {
        messenger.listen(STATE, null);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Broadcast receivers run on the main looper, so the event shows up only after idle().
        idle();
        assertEquals(1, events.size());
        assertEquals(Protos.BluetoothState.State.TURNING_OFF, Protos.BluetoothState.parseFrom((byte[]) events.get(0)).getState());

        // After cancel the OFF broadcast adds nothing, so the count stays at one.
        messenger.cancel(STATE, null);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(1, events.size());
    }

    @Test
    public void setLogLevelAnswersNull() {
        Reply reply = call("setLogLevel", 7);
        // answered, with a null error and a null value, tells a success(null) apart from no reply
        // at all.
        assertTrue(reply.answered);
        assertNull(reply.error);
        assertNull(reply.value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void requestsThatDoNotParseAnswerRuntimeException() {
        // A message cut short, so parsing each method's request fails and the plug-in answers with
        // the error code RuntimeException.
        byte[] truncated = {0x0A, 0x05, 'a'};
        for (String method : new String[] {"connect", "readCharacteristic", "readDescriptor",
                "writeCharacteristic", "writeDescriptor", "setNotification"}) {
            // The method name is the assertion message, so a failure names the call that broke.
            assertEquals(method, "RuntimeException", call(method, truncated).error);
        }
    }
}
