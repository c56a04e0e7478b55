/*
 * Tests the plug-in's LE path. Each test drives method calls through the inherited call helper,
 * then checks the reply and the messages sent to Dart, read back by method name through sent.
 * leDevice builds one primary service holding a read/write characteristic and a notify
 * characteristic that carries a CCCD descriptor. The connection interceptor makes that service
 * discoverable on every GATT the device opens. Calls that need a link must follow connect. States
 * are the BluetoothProfile numbers: 0 disconnected, 1 connecting, 2 connected.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.google.protobuf.ByteString;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** An LE device, through the BLE manager and Robolectric's GATT shadow. */
public class BleDeviceTest extends PluginTestBase {
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0734594a-a8e7-4b1a-a6b1-cd5243059a57";
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    BluetoothDevice device;
    BluetoothGattCharacteristic write;
    BluetoothGattCharacteristic notify;
    BluetoothGatt gatt;
    /**
     * Holds the plug-in's own GATT callback once connect splices another one in, and the spliced
     * callback forwards to it. It stays null when connect gets null.
     */
    BluetoothGattCallback manager;

    @Before
    public void leDevice() {
        device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE, "Band");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // Runs for each GATT the device opens, so the service is present before discovery.
        // writeThatFailsAnswersUnsuccessful replaces it with an empty service.
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(service));
    }

    /** Connects; the callback, when given, sits between the GATT and the BLE manager. */
    void connect(BluetoothGattCallback inBetween) {
        // The reply only confirms the request. The connection states arrive later as DeviceState
        // messages.
        Reply reply = call("connect", Protos.ConnectRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray());
        assertTrue(reply.answered);
        assertNull(reply.error);
        // The first GATT opened for the device. The tests open none before this, so index 0 is the
        // link under test.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        if (inBetween != null) {
            // The swap must happen before notifyConnection; otherwise the connection events would
            // already have reached the plug-in directly.
            manager = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(inBetween);
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Drains the posted work, so states() and the calls that follow see a connected device.
        idle();
    }

    /**
     * Decodes every DeviceState message sent so far, in send order, as raw state numbers.
     */
    List<Integer> states() throws Exception {
        List<Integer> states = new ArrayList<>();
        for (byte[] bytes : sent("DeviceState")) {
            states.add(Protos.DeviceStateResponse.parseFrom(bytes).getStateValue());
        }
        return states;
    }

    /**
     * Addresses the CCCD descriptor under the given characteristic of SERVICE. Passing WRITE,
     * which has no such descriptor, gives the failing case.
     */
    static byte[] writeDescriptor(String characteristic, byte[] value) {
        return Protos.WriteDescriptorRequest.newBuilder().setDeviceId(ADDRESS).setServiceUuid(SERVICE)
                .setCharacteristicUuid(characteristic).setDescriptorUuid(CCCD).setValue(ByteString.copyFrom(value)).build().toByteArray();
    }

    static byte[] readDescriptor(String characteristic) {
        return Protos.ReadDescriptorRequest.newBuilder().setDeviceId(ADDRESS).setServiceUuid(SERVICE)
                .setCharacteristicUuid(characteristic).setDescriptorUuid(CCCD).build().toByteArray();
    }

    static byte[] readCharacteristic(String characteristic) {
        return Protos.ReadCharacteristicRequest.newBuilder().setDeviceId(ADDRESS).setServiceUuid(SERVICE)
                .setCharacteristicUuid(characteristic).build().toByteArray();
    }

    /**
     * Writes length zero bytes without a service or characteristic UUID. It asserts that every
     * WriteCharacteristicResponse succeeded and echoes the address, then returns how many were
     * sent, which the split tests read as chunks.
     */
    int writtenChunks(int length) throws Exception {
        assertNull(call("writeCharacteristic", Protos.WriteCharacteristicRequest.newBuilder().setDeviceId(ADDRESS)
                .setValue(ByteString.copyFrom(new byte[length])).build().toByteArray()).error);
        for (byte[] bytes : sent("WriteCharacteristicResponse")) {
            Protos.WriteCharacteristicResponse response = Protos.WriteCharacteristicResponse.parseFrom(bytes);
            assertTrue(response.getSuccess());
            assertEquals(ADDRESS, response.getRequest().getDeviceId());
        }
        return sent("WriteCharacteristicResponse").size();
    }

    @Test
    public void connectReportsConnectingThenConnected() throws Exception {
        connect(null);
        // Connecting comes first, then connected. A second connect on a linked address is refused.
        assertEquals(List.of(1, 2), states());
        assertEquals("already_connected", call("connect", Protos.ConnectRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray()).error);
    }

    @Test
    public void connectFailureReportsDisconnected() throws Exception {
        call("connect", Protos.ConnectRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray());
        // No notifyConnection follows, so the link never comes up. Within 30 seconds of looper
        // time the plug-in gives up and reports 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of(1, 0), states());
    }

    @Test
    public void writeIsSplitByTheMtuOf150() throws Exception {
        connect(null);
        // The asserted numbers fit chunks of 147 bytes, the MTU less three. 150 bytes go out as
        // 147 and then 3, so the last write holds 3 bytes.
        assertEquals(2, writtenChunks(150));
        assertEquals(3, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void writeThatFailsAnswersUnsuccessful() throws Exception {
        // Even with a service that has no characteristics, the write still gets an answer: a
        // WriteCharacteristicResponse whose success is false.
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(
                new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)));
        connect(null);
        call("writeCharacteristic", Protos.WriteCharacteristicRequest.newBuilder().setDeviceId(ADDRESS).build().toByteArray());
        idle();
        assertFalse(Protos.WriteCharacteristicResponse.parseFrom(sent("WriteCharacteristicResponse").get(0)).getSuccess());
    }

    @Test
    public void mtuFallsBackTo50() throws Exception {
        connect(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                manager.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                manager.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // A request for MTU 150 is reported as failed, and every other result passes
                // through. This forces the plug-in onto its fallback of 50.
                manager.onMtuChanged(g, mtu, mtu == 150 ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                manager.onCharacteristicWrite(g, c, status);
            }
        });
        // At 47 bytes a chunk, 50 less three, 150 bytes go as 47, 47, 47 and 9, which makes four
        // chunks.
        assertEquals(4, writtenChunks(150));
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        connect(null);
        assertNull(call("disconnect", ADDRESS).error);
        idle();
        // Disconnect both reports 0 after connected and closes the GATT.
        assertEquals(List.of(1, 2, 0), states());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void deviceStateOfTheLink() throws Exception {
        // Before any connect the state is answered as 0, not as an error.
        assertEquals(0, Protos.DeviceStateResponse.parseFrom((byte[]) call("deviceState", ADDRESS).value).getStateValue());
        connect(null);
        assertEquals(2, Protos.DeviceStateResponse.parseFrom((byte[]) call("deviceState", ADDRESS).value).getStateValue());
    }

    @Test
    public void connectedDevicesListTheLink() throws Exception {
        connect(null);
        Protos.ConnectedDevicesResponse response = Protos.ConnectedDevicesResponse.parseFrom((byte[]) call("getConnectedDevices", null).value);
        assertEquals(ADDRESS, response.getDevices(0).getRemoteId());
        assertEquals(Protos.BluetoothDevice.Type.LE, response.getDevices(0).getType());
    }

    @Test
    public void servicesOfTheGatt() throws Exception {
        // Without a link, discoverServices fails, but services still answers with an empty list.
        assertEquals("discover_services_error", call("discoverServices", ADDRESS).error);
        assertEquals(0, Protos.DiscoverServicesResult.parseFrom((byte[]) call("services", ADDRESS).value).getServicesCount());
        connect(null);
        Reply reply = call("discoverServices", ADDRESS);
        assertTrue(reply.answered);
        // The call is answered with no value. The services arrive as a separate
        // DiscoverServicesResult message.
        assertNull(reply.value);
        Protos.BluetoothService service = Protos.DiscoverServicesResult.parseFrom(sent("DiscoverServicesResult").get(0)).getServices(0);
        assertEquals(SERVICE, service.getUuid());
        assertTrue(service.getIsPrimary());
        assertEquals(WRITE, service.getCharacteristics(0).getUuid());
        // Index 1 is the notify characteristic, added second, carrying its CCCD descriptor.
        assertEquals(CCCD, service.getCharacteristics(1).getDescriptors(0).getUuid());
        // services returns exactly the service that the discovery message carried.
        assertEquals(service, Protos.DiscoverServicesResult.parseFrom((byte[]) call("services", ADDRESS).value).getServices(0));
    }

    @Test
    public void readCharacteristicSendsItsValue() throws Exception {
        connect(null);
        write.setValue(new byte[] {4, 2});
        Reply reply = call("readCharacteristic", readCharacteristic(WRITE));
        assertTrue(reply.answered);
        assertNull(reply.error);
        Protos.BluetoothCharacteristic read = Protos.ReadCharacteristicResponse.parseFrom(sent("ReadCharacteristicResponse").get(0)).getCharacteristic();
        assertEquals(ByteString.copyFrom(new byte[] {4, 2}), read.getValue());
        assertEquals(SERVICE, read.getServiceUuid());
        // CCCD names a descriptor, not a characteristic, so reading it as one fails.
        assertEquals("read_characteristic_error", call("readCharacteristic", readCharacteristic(CCCD)).error);
    }

    @Test
    public void readDescriptorAnswersAndSendsItsValue() throws Exception {
        connect(null);
        notify.getDescriptor(UUID.fromString(CCCD)).setValue(new byte[] {1, 0});
        Reply reply = call("readDescriptor", readDescriptor(NOTIFY));
        assertTrue(reply.answered);
        assertNull(reply.error);
        Protos.ReadDescriptorResponse response = Protos.ReadDescriptorResponse.parseFrom(sent("ReadDescriptorResponse").get(0));
        assertEquals(ByteString.copyFrom(new byte[] {1, 0}), response.getValue());
        assertEquals(SERVICE, response.getRequest().getServiceUuid());
        // This request looks for a characteristic named CCCD, which does not exist, so the read
        // fails.
        assertEquals("read_descriptor_error", call("readDescriptor", readDescriptor(CCCD)).error);
    }

    @Test
    public void writeDescriptorGoesThroughTheGatt() throws Exception {
        connect(null);
        Reply reply = call("writeDescriptor", writeDescriptor(NOTIFY, new byte[] {2, 0}));
        assertTrue(reply.answered);
        assertNull(reply.error);
        // The bytes reach the GATT shadow unchanged. WRITE has no CCCD descriptor, so the second
        // write fails.
        assertArrayEquals(new byte[] {2, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("write_descriptor_error", call("writeDescriptor", writeDescriptor(WRITE, new byte[] {2, 0})).error);
    }

    @Test
    public void notificationsSubscribeAndForwardValues() throws Exception {
        connect(null);
        // Lets the shadow accept notifications on notify.
        // failedSubscriptionIsRetriedThreeTimesThenDisconnects leaves this out.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        Protos.SetNotificationRequest.Builder request = Protos.SetNotificationRequest.newBuilder().setDeviceId(ADDRESS)
                .setServiceUuid(SERVICE).setCharacteristicUuid(NOTIFY).setEnable(true);
        assertNull(call("setNotification", request.build().toByteArray()).error);
        assertEquals(NOTIFY, Protos.SetNotificationResponse.parseFrom(sent("SetNotificationResponse").get(0)).getCharacteristic().getUuid());
        // Calls the plug-in's callback directly, as the GATT would on a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[] {5, 6});
        Protos.OnCharacteristicChanged changed = Protos.OnCharacteristicChanged.parseFrom(sent("OnCharacteristicChanged").get(0));
        assertEquals(ByteString.copyFrom(new byte[] {5, 6}), changed.getCharacteristic().getValue());

        assertNull(call("setNotification", request.setEnable(false).build().toByteArray()).error);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[] {7});
        // After disabling, the value 7 is not forwarded. Disabling also sends no second
        // SetNotificationResponse.
        assertEquals(1, sent("OnCharacteristicChanged").size());
        assertEquals(1, sent("SetNotificationResponse").size());
    }

    @Test
    public void failedSubscriptionIsRetriedThreeTimesThenDisconnects() throws Exception {
        connect(null);
        call("setNotification", Protos.SetNotificationRequest.newBuilder().setDeviceId(ADDRESS)
                .setServiceUuid(SERVICE).setCharacteristicUuid(NOTIFY).setEnable(true).build().toByteArray());
        // The subscription is never allowed, so each attempt fails. At 2300 ms of looper time the
        // link is still up; by 2500 ms the plug-in has given up and disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertEquals(List.of(1, 2), states());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(1, 2, 0), states());
    }

    @Test
    public void callsOnAnUnconnectedDeviceAnswerErrors() {
        // Every one of these calls needs a link. Without connect, each answers its own error code.
        assertEquals("read_characteristic_error", call("readCharacteristic", readCharacteristic(WRITE)).error);
        assertEquals("read_descriptor_error", call("readDescriptor", readDescriptor(NOTIFY)).error);
        assertEquals("write_characteristic_error", call("writeCharacteristic", readCharacteristic(WRITE)).error);
        assertEquals("write_descriptor_error", call("writeDescriptor", writeDescriptor(NOTIFY, new byte[] {1})).error);
        assertEquals("set_notification_error", call("setNotification", readCharacteristic(WRITE)).error);
    }
}
