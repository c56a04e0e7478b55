/*
 * Builds the protobuf messages sent to Dart from Android Bluetooth objects and from
 * ConnectThread's made-up services. toDevice supplies the device part of scan results, and
 * scanResultToProto pairs it with advertisement fields parsed by hand from the raw record. The
 * GATT overloads that take a BluetoothGatt only pass its service list on to the list overloads.
 * Those recurse through included services with that same list, so a characteristic of a secondary
 * service can be named under the primary that includes it. Property bit masks become flags in
 * toProperties.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Turns Android Bluetooth objects, and the plugin's made-up classic services, into the messages
 * sent to Dart.
 */
class ProtoConverter {
    /**
     * This is the tail of the Bluetooth Base UUID. 16- and 32-bit UUIDs from advertisements are
     * widened to 128 bits by putting their hex digits in front of it.
     */
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    static Protos.BluetoothDevice toDevice(BluetoothDevice device) {
        Protos.BluetoothDevice.Builder p = Protos.BluetoothDevice.newBuilder();
        p.setRemoteId(device.getAddress());
        // Protobuf setters reject null, so when Android knows no name the field keeps its empty
        // default.
        if (device.getName() != null) {
            p.setName(device.getName());
        }
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                p.setType(Protos.BluetoothDevice.Type.CLASSIC);
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                p.setType(Protos.BluetoothDevice.Type.LE);
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                p.setType(Protos.BluetoothDevice.Type.DUAL);
                break;
            // Any other type number, DEVICE_TYPE_UNKNOWN included, maps to UNKNOWN.
            default:
                p.setType(Protos.BluetoothDevice.Type.UNKNOWN);
                break;
        }
        return p.build();
    }

    /**
     * state is a BluetoothProfile.STATE_* value; the message's states have the same numbers.
     */
    static Protos.DeviceStateResponse toDeviceState(BluetoothDevice device, int state) {
        Protos.DeviceStateResponse.Builder p = Protos.DeviceStateResponse.newBuilder();
        p.setRemoteId(device.getAddress());
        // The raw number is stored without checking it against the enum's values.
        p.setStateValue(state);
        return p.build();
    }

    /**
     * The advertisement data is read from the raw record: a run of [length][type][data] structures.
     */
    static Protos.ScanResult scanResultToProto(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Protos.AdvertisementData.Builder data = Protos.AdvertisementData.newBuilder();
        // Traced with the record in ScanExample: at i=0 a 3-byte flags structure (type 0x01) falls
        // to default. At i=3 a name runs from 5 to 10. At i=11 comes one 16-bit UUID. Then i
        // reaches 15, the array length, and the loop ends. A null record leaves the advertisement
        // data empty.
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // The length byte counts the type byte plus the data, so the structure's last byte
            // sits at i+length. A zero length, or a structure running past the array, stops the
            // parse and keeps what was read so far.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            // end is exclusive: the type byte is at i+1, and the data runs from i+2 up to
            // i+length.
            int end = i + 1 + length;
            switch (type) {
                case 0x02: // 16-bit service UUIDs, incomplete and complete
                case 0x03:
                    // Each UUID is two little-endian bytes, and a trailing odd byte is skipped.
                    // Bytes 0x0D 0x18 give 0x180d, hence 0000180d-0000-1000-8000-00805f9b34fb.
                    for (int j = start; j + 2 <= end; j += 2) {
                        data.addServiceUuid(String.format("0000%04x", littleEndian(scanRecord, j, 2)) + BASE_UUID_TAIL);
                    }
                    break;
                case 0x04: // 32-bit service UUIDs
                case 0x05:
                    for (int j = start; j + 4 <= end; j += 4) {
                        // Four little-endian bytes are printed as eight hex digits, with leading
                        // zeros kept.
                        data.addServiceUuid(String.format("%08x", littleEndian(scanRecord, j, 4)) + BASE_UUID_TAIL);
                    }
                    break;
                case 0x06: // 128-bit service UUIDs
                case 0x07:
                    for (int j = start; j + 16 <= end; j += 16) {
                        // The 16 bytes are little-endian. The first eight form the low half and
                        // the last eight the high half, so they become the UUID's least and most
                        // significant bits.
                        data.addServiceUuid(new UUID(littleEndian(scanRecord, j + 8, 8), littleEndian(scanRecord, j, 8)).toString());
                    }
                    break;
                case 0x08: // shortened and complete local name
                case 0x09:
                    // The bytes are decoded as UTF-8, and a later name structure overwrites an
                    // earlier one.
                    data.setName(new String(scanRecord, start, end - start, StandardCharsets.UTF_8));
                    break;
                case 0xFF: // manufacturer data: a 16-bit company id, then its bytes
                    // A structure shorter than the two id bytes is dropped. A repeated company id
                    // replaces the earlier entry in the map.
                    if (end - start >= 2) {
                        data.putManufacturerData((int) littleEndian(scanRecord, start, 2), ByteString.copyFrom(scanRecord, start + 2, end - start - 2));
                    }
                    break;
                default:
                    break;
            }
            // Jumps past this structure's data to the next length byte.
            i = end;
        }
        Protos.ScanResult.Builder p = Protos.ScanResult.newBuilder();
        p.setDevice(toDevice(device));
        p.setRssi(rssi);
        p.setAdvertisementData(data);
        return p.build();
    }

    /**
     * Reads count bytes from offset, with the first byte least significant, by shifting in from
     * the last byte. Bytes 0x0D,0x18 give 0x18 and then 0x180D. With count 8 all 64 bits fill, so
     * the value may be negative; UUID takes it as plain bits.
     */
    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int k = count - 1; k >= 0; k--) {
            value = (value << 8) | (bytes[offset + k] & 0xFF);
        }
        return value;
    }

    static Protos.BluetoothService toService(BluetoothDevice device, FlutterBluePlugin.ConnectThread.Service service) {
        Protos.BluetoothService.Builder p = Protos.BluetoothService.newBuilder();
        p.setRemoteId(device.getAddress());
        p.setUuid(service.uuid);
        // Made-up services are always reported as primary and have no included services.
        p.setIsPrimary(true);
        for (FlutterBluePlugin.ConnectThread.Characteristic characteristic : service.characteristics) {
            p.addCharacteristics(toCharacteristic(device, service.uuid, characteristic));
        }
        return p.build();
    }

    static Protos.BluetoothService toService(BluetoothDevice device, BluetoothGattService service, BluetoothGatt gatt) {
        return toService(device, service, gatt.getServices());
    }

    static Protos.BluetoothService toService(BluetoothDevice device, BluetoothGattService service, List<BluetoothGattService> allServices) {
        Protos.BluetoothService.Builder p = Protos.BluetoothService.newBuilder();
        p.setRemoteId(device.getAddress());
        p.setUuid(service.getUuid().toString());
        // Any type other than primary, that is secondary, reports false.
        p.setIsPrimary(service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            p.addCharacteristics(toCharacteristic(device, characteristic, allServices));
        }
        // Included services are converted recursively with the same full list, so their
        // characteristics can still find the primary that includes them.
        for (BluetoothGattService included : service.getIncludedServices()) {
            p.addIncludedServices(toService(device, included, allServices));
        }
        return p.build();
    }

    static Protos.BluetoothCharacteristic toCharacteristic(BluetoothDevice device, String serviceUuid, FlutterBluePlugin.ConnectThread.Characteristic characteristic) {
        Protos.BluetoothCharacteristic.Builder p = Protos.BluetoothCharacteristic.newBuilder();
        p.setRemoteId(device.getAddress());
        p.setUuid(characteristic.uuid);
        p.setServiceUuid(serviceUuid);
        p.setProperties(toProperties(characteristic.properties));
        // A null value leaves the field at its empty default.
        if (characteristic.value != null) {
            p.setValue(ByteString.copyFrom(characteristic.value));
        }
        return p.build();
    }

    static Protos.BluetoothCharacteristic toCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        return toCharacteristic(device, characteristic, gatt.getServices());
    }

    /**
     * A characteristic of a secondary service is named under the primary service that includes it.
     */
    static Protos.BluetoothCharacteristic toCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic, List<BluetoothGattService> allServices) {
        Protos.BluetoothCharacteristic.Builder p = Protos.BluetoothCharacteristic.newBuilder();
        p.setRemoteId(device.getAddress());
        p.setUuid(characteristic.getUuid().toString());
        // The service comes from the characteristic itself and not from the list, so allServices
        // is used only for the secondary lookup below.
        BluetoothGattService service = characteristic.getService();
        String serviceUuid = service.getUuid().toString();
        if (service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            p.setServiceUuid(serviceUuid);
        } else {
            // Every primary's included services are searched for the same UUID. The last match
            // wins, and with no match the service UUID stays empty and no secondary UUID is set.
            for (BluetoothGattService primary : allServices) {
                for (BluetoothGattService included : primary.getIncludedServices()) {
                    if (included.getUuid().equals(service.getUuid())) {
                        p.setServiceUuid(primary.getUuid().toString());
                        p.setSecondaryServiceUuid(serviceUuid);
                    }
                }
            }
        }
        // Descriptors copy p's characteristic and service UUIDs, so they must be built after those
        // are set above.
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            Protos.BluetoothDescriptor.Builder d = Protos.BluetoothDescriptor.newBuilder();
            d.setRemoteId(device.getAddress());
            d.setUuid(descriptor.getUuid().toString());
            d.setCharacteristicUuid(p.getUuid());
            d.setServiceUuid(p.getServiceUuid());
            if (descriptor.getValue() != null) {
                d.setValue(ByteString.copyFrom(descriptor.getValue()));
            }
            p.addDescriptors(d);
        }
        p.setProperties(toProperties(characteristic.getProperties()));
        if (characteristic.getValue() != null) {
            p.setValue(ByteString.copyFrom(characteristic.getValue()));
        }
        return p.build();
    }

    /**
     * Each property bit becomes its own flag, and bits with no flag here are dropped.
     */
    private static Protos.CharacteristicProperties toProperties(int properties) {
        return Protos.CharacteristicProperties.newBuilder()
                .setBroadcast((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
                .setRead((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                .setWriteWithoutResponse((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                .setWrite((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                .setNotify((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                .setIndicate((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                .setAuthenticatedSignedWrites((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
                .setExtendedProperties((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
                .build();
    }
}
