/*
 * Tests the plug-in's classic path, where an RFCOMM socket is shown to Dart as made-up GATT
 * services. A command service holds a readable and a writable characteristic, and a notify
 * service's characteristic carries the bytes read from the socket. Socket work runs on a thread of
 * its own, so tests poll with waitFor on message counts. connect must come first. Its first
 * DeviceState is CONNECTED, with no connecting state before it, and the socket ending sends
 * DISCONNECTED. The last test checks that destroying the view ends scanning, the socket thread and
 * the receivers.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.google.protobuf.ByteString;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** A classic device, and the view's end: SPP socket shown as made-up GATT services. */
public class ClassicDeviceTest extends PluginTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String COMMAND_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_SERVICE = "0734594a-a8e7-4b1a-a6b1-cd5243059a57";

    BluetoothDevice device;
    BluetoothSocket socket;

    @Before
    public void classicDevice() throws Exception {
        // Registers a classic device named Printer at ADDRESS.
        device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_CLASSIC, "Printer");
        // the shadow device hands out one socket, the one the plug-in connects
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Decodes the DeviceState messages as enum values, in send order.
     */
    List<Protos.DeviceStateResponse.BluetoothDeviceState> states() throws Exception {
        List<Protos.DeviceStateResponse.BluetoothDeviceState> states = new java.util.ArrayList<>();
        for (byte[] bytes : sent("DeviceState")) {
            states.add(Protos.DeviceStateResponse.parseFrom(bytes).getState());
        }
        return states;
    }

    void connect() throws Exception {
        Reply reply = call("connect", Protos.ConnectRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray());
        assertTrue(reply.answered);
        assertNull(reply.error);
        // The socket connects on another thread, so the test polls until the first state arrives
        // instead of idling the looper.
        waitFor(() -> sent("DeviceState").size() == 1);
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.CONNECTED, states().get(0));
    }

    /**
     * Finds a service by UUID in the services reply and fails the test when it is absent.
     */
    Protos.BluetoothService service(String uuid) throws Exception {
        for (Protos.BluetoothService service : Protos.DiscoverServicesResult.parseFrom((byte[]) call("services", ADDRESS).value).getServicesList()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        throw new AssertionError(uuid);
    }

    @Test
    public void connectForwardsSocketBytesAndReportsTheEnd() throws Exception {
        connect();
        // Bytes pushed into the socket's input come out as one OnCharacteristicChanged on the
        // notify service's characteristic, with the notify flag set.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {7, 8, 9});
        waitFor(() -> sent("OnCharacteristicChanged").size() == 1);
        Protos.OnCharacteristicChanged changed = Protos.OnCharacteristicChanged.parseFrom(sent("OnCharacteristicChanged").get(0));
        assertEquals(ADDRESS, changed.getRemoteId());
        assertEquals(NOTIFY_SERVICE, changed.getCharacteristic().getServiceUuid());
        assertTrue(changed.getCharacteristic().getProperties().getNotify());
        assertEquals(ByteString.copyFrom(new byte[] {7, 8, 9}), changed.getCharacteristic().getValue());

        // Closing the socket from the device end stops the read loop, which sends DISCONNECTED as
        // the second state.
        socket.close();
        waitFor(() -> sent("DeviceState").size() == 2);
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.DISCONNECTED, states().get(1));
    }

    @Test
    public void disconnectEndsTheThread() throws Exception {
        connect();
        assertNull(call("disconnect", ADDRESS).error);
        waitFor(() -> sent("DeviceState").size() == 2);
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.DISCONNECTED, states().get(1));
        // After disconnect the made-up services are gone, so discovery fails.
        assertEquals("discover_services_error", call("discoverServices", ADDRESS).error);
    }

    @Test
    public void deviceStateFollowsTheSocket() throws Exception {
        Reply before = call("deviceState", ADDRESS);
        // deviceState reads the socket link: disconnected before connect, connected after it.
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.DISCONNECTED, Protos.DeviceStateResponse.parseFrom((byte[]) before.value).getState());
        connect();
        Reply after = call("deviceState", ADDRESS);
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.CONNECTED, Protos.DeviceStateResponse.parseFrom((byte[]) after.value).getState());
    }

    @Test
    public void connectedDevicesListTheConnectedSocket() throws Exception {
        connect();
        Protos.ConnectedDevicesResponse response = Protos.ConnectedDevicesResponse.parseFrom((byte[]) call("getConnectedDevices", null).value);
        // Only the device with the connected socket is listed.
        assertEquals(1, response.getDevicesCount());
        assertEquals(ADDRESS, response.getDevices(0).getRemoteId());
        assertEquals(Protos.BluetoothDevice.Type.CLASSIC, response.getDevices(0).getType());
    }

    @Test
    public void discoverServicesSendsTheMadeUpServices() throws Exception {
        connect();
        Reply reply = call("discoverServices", ADDRESS);
        assertTrue(reply.answered);
        // The call is answered with no value. The services arrive as a separate
        // DiscoverServicesResult message, which services then repeats.
        assertNull(reply.value);
        Protos.DiscoverServicesResult result = Protos.DiscoverServicesResult.parseFrom(sent("DiscoverServicesResult").get(0));
        assertEquals(2, result.getServicesCount());
        // Service 0 is the command service: characteristic 0 is readable and characteristic 1
        // writable.
        assertEquals(COMMAND_SERVICE, result.getServices(0).getUuid());
        assertTrue(result.getServices(0).getCharacteristics(0).getProperties().getRead());
        assertTrue(result.getServices(0).getCharacteristics(1).getProperties().getWrite());
        assertEquals(result.getServicesList(), Protos.DiscoverServicesResult.parseFrom((byte[]) call("services", ADDRESS).value).getServicesList());
    }

    @Test
    public void readCharacteristicSendsItsValue() throws Exception {
        connect();
        String uuid = service(COMMAND_SERVICE).getCharacteristics(0).getUuid();
        Reply reply = call("readCharacteristic", Protos.ReadCharacteristicRequest.newBuilder().setDeviceId(ADDRESS)
                .setServiceUuid(COMMAND_SERVICE).setCharacteristicUuid(uuid).build().toByteArray());
        assertNull(reply.error);
        Protos.ReadCharacteristicResponse response = Protos.ReadCharacteristicResponse.parseFrom(sent("ReadCharacteristicResponse").get(0));
        assertEquals(uuid, response.getCharacteristic().getUuid());

        // A UUID that is not among the command service's characteristics fails.
        Reply missing = call("readCharacteristic", Protos.ReadCharacteristicRequest.newBuilder().setDeviceId(ADDRESS)
                .setServiceUuid(COMMAND_SERVICE).setCharacteristicUuid(UUID.randomUUID().toString()).build().toByteArray());
        assertEquals("read_characteristic_error", missing.error);
    }

    @Test
    public void readDescriptorEchoesTheRequest() throws Exception {
        connect();
        // The characteristic "c" and descriptor "d" are arbitrary strings. The response hands the
        // request back unchanged.
        Protos.ReadDescriptorRequest request = Protos.ReadDescriptorRequest.newBuilder().setDeviceId(ADDRESS)
                .setServiceUuid(COMMAND_SERVICE).setCharacteristicUuid("c").setDescriptorUuid("d").build();
        Reply reply = call("readDescriptor", request.toByteArray());
        assertTrue(reply.answered);
        assertNull(reply.error);
        assertEquals(request, Protos.ReadDescriptorResponse.parseFrom(sent("ReadDescriptorResponse").get(0)).getRequest());
    }

    @Test
    public void writeCharacteristicGoesOverTheSocket() throws Exception {
        connect();
        // No characteristic UUID is given. Even so, the bytes go over the socket, and the response
        // names the command service's writable characteristic.
        Reply reply = call("writeCharacteristic", Protos.WriteCharacteristicRequest.newBuilder().setDeviceId(ADDRESS)
                .setValue(ByteString.copyFrom(new byte[] {1, 2, 3})).build().toByteArray());
        assertNull(reply.error);
        byte[] written = new byte[3];
        // Reads back what the plug-in wrote to the socket's output.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(written));
        assertArrayEquals(new byte[] {1, 2, 3}, written);
        Protos.WriteCharacteristicResponse response = Protos.WriteCharacteristicResponse.parseFrom(sent("WriteCharacteristicResponse").get(0));
        assertTrue(response.getSuccess());
        assertEquals(service(COMMAND_SERVICE).getCharacteristics(1).getUuid(), response.getRequest().getCharacteristicUuid());
    }

    @Test
    public void writeDescriptorAnswersNull() throws Exception {
        connect();
        // An empty request is still answered, and without an error.
        Reply reply = call("writeDescriptor", Protos.WriteDescriptorRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray());
        assertTrue(reply.answered);
        assertNull(reply.error);
    }

    @Test
    public void setNotificationPointsAtTheNotifyCharacteristic() throws Exception {
        connect();
        // With no service or characteristic given, the response still names the notify service.
        assertNull(call("setNotification", Protos.SetNotificationRequest.newBuilder().setDeviceId(ADDRESS)
                .setEnable(true).build().toByteArray()).error);
        Protos.SetNotificationResponse response = Protos.SetNotificationResponse.parseFrom(sent("SetNotificationResponse").get(0));
        assertEquals(NOTIFY_SERVICE, response.getCharacteristic().getServiceUuid());
    }

    @Test
    public void callsOnAnUnconnectedDeviceAnswerErrors() {
        // One request body serves every call. Without a socket each call answers its own error
        // code, and services fails too, where the LE path answers an empty list.
        byte[] request = Protos.ReadCharacteristicRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray();
        assertEquals("discover_services_error", call("discoverServices", ADDRESS).error);
        assertEquals("get_services_error", call("services", ADDRESS).error);
        assertEquals("read_characteristic_error", call("readCharacteristic", request).error);
        assertEquals("read_descriptor_error", call("readDescriptor", request).error);
        assertEquals("write_characteristic_error", call("writeCharacteristic", request).error);
        assertEquals("write_descriptor_error", call("writeDescriptor", request).error);
        assertEquals("set_notification_error", call("setNotification", request).error);
    }

    @Test
    public void viewDestroyedStopsScanThreadsAndReceivers() throws Exception {
        connect();
        // Subscribes to the state event channel and starts a scan, so a receiver, discovery and an
        // LE scan callback exist to be torn down.
        messenger.listen(STATE, null);
        call("startScan", null);
        // Tearing down stops classic discovery, removes the LE scan callback and ends the socket
        // thread, which reports DISCONNECTED.
        registrar.destroyView();
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        waitFor(() -> sent("DeviceState").size() == 2);
        assertEquals(Protos.DeviceStateResponse.BluetoothDeviceState.DISCONNECTED, states().get(1));

        // Both broadcasts come after destroyView, so they must reach no receiver: no state event
        // and no scan result are sent.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertTrue(events.isEmpty());
        assertTrue(sent("ScanResult").isEmpty());
    }
}
