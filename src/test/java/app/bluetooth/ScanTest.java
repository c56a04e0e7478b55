/*
 * Covers startScan and stopScan end to end. LE advertisements fed through the shadow scanner come
 * back to Dart as ScanResult messages, and classic discovery adds bonded A2DP-connected devices
 * and ACTION_FOUND broadcasts. It also walks the three prompts that can hold up a scan (missing
 * permission, location off, Bluetooth off) through to success, refusal or cancel. Each prompt test
 * starts a call that stays unanswered, confirms the dialog with clickOk, then feeds the permission
 * or activity result into the registrar, and only then does the pending call get its answer.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LE scan, classic discovery, the permission, location and enable prompts, stop scan. */
public class ScanTest extends PluginTestBase {
    /**
     * Same order as the grants arrays below, so grants[1] is the fine-location result.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    static final String LONG_UUID = "0734594a-a8e7-4b1a-a6b1-cd5243059a57";

    Protos.ScanResult scanResult(int index) throws Exception {
        // index counts ScanResult calls in the order the plug-in sent them, across the whole test.
        return Protos.ScanResult.parseFrom(sent("ScanResult").get(index));
    }

    Intent found(BluetoothDevice device, short rssi) {
        // The RSSI goes in as a short, the type EXTRA_RSSI has in Android's own ACTION_FOUND
        // broadcasts.
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
    }

    AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirming button of these prompts is BUTTON_NEGATIVE; clicking it moves on to the
        // permission request or the settings screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Shared tail for the prompt tests: the prompt's condition is still unmet, so a new startScan
     * shows the dialog again. Cancelling that dialog answers success with no error, not a failure.
     */
    void cancellingTheDialogAnswersNull() {
        Reply cancelled = call("startScan", null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(cancelled.answered);
        assertNull(cancelled.error);
    }

    @Test
    public void leScanSendsParsedAdvertisements() throws Exception {
        BluetoothDevice band = device("AA:BB:CC:DD:EE:01", BluetoothDevice.DEVICE_TYPE_LE, "Band");
        UUID longUuid = UUID.fromString(LONG_UUID);
        // BLE carries 128-bit UUIDs little-endian, so the least significant 64 bits go first, and
        // LITTLE_ENDIAN order reverses the bytes within each half.
        byte[] uuid128 = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(longUuid.getLeastSignificantBits()).putLong(longUuid.getMostSignificantBits()).array();
        // Advertisement bytes built so that ScanRecord parsing yields the name, service UUIDs and
        // manufacturer data asserted below; the unused tail of the 40-byte buffer stays zero.
        ByteBuffer record = ByteBuffer.allocate(40).put(new byte[] {2, 0x01, 6, 5, 0x09, 'B', 'a', 'n', 'd',
                3, 0x03, (byte) 0xF0, (byte) 0xFF, 5, (byte) 0xFF, 0x4C, 0x00, 1, 2, 17, 0x07}).put(uuid128);
        // The shadow scanner hands this result to any callback that startScan registers, so it
        // arrives during call().
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band, ScanRecord.parseFromBytes(record.array()), -60, 0L));

        Reply reply = call("startScan", null);
        assertTrue(reply.answered);
        assertNull(reply.error);
        Protos.ScanResult result = scanResult(0);
        assertEquals("AA:BB:CC:DD:EE:01", result.getDevice().getRemoteId());
        assertEquals(-60, result.getRssi());
        assertEquals("Band", result.getAdvertisementData().getName());
        // The 16-bit UUID comes back expanded onto the Bluetooth base UUID, listed ahead of the
        // 128-bit one.
        assertEquals(Arrays.asList("0000fff0-0000-1000-8000-00805f9b34fb", LONG_UUID), result.getAdvertisementData().getServiceUuidList());
        // Manufacturer data is keyed by the company id, and the value holds only the bytes that
        // follow it.
        assertEquals(ByteString.copyFrom(new byte[] {1, 2}), result.getAdvertisementData().getManufacturerDataMap().get(0x4C));
    }

    @Test
    public void classicDiscoveryAndConnectedA2dpDevices() throws Exception {
        BluetoothDevice speaker = device("00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC, "Speaker");
        BluetoothDevice headset = device("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_CLASSIC, null);
        // headset is bonded and connected over A2DP, so startScan reports it at once, before any
        // discovery broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        call("startScan", null);
        assertTrue(adapter.isDiscovering());
        assertEquals("00:11:22:33:44:02", scanResult(0).getDevice().getRemoteId());
        // That first result carries RSSI 123. The device has a null name, so the name comes back
        // as an empty string.
        assertEquals(123, scanResult(0).getRssi());
        assertEquals("", scanResult(0).getAdvertisementData().getName());
        // An ACTION_FOUND during discovery becomes result 1, carrying the broadcast's RSSI and the
        // device's name.
        activity.sendBroadcast(found(speaker, (short) -50));
        idle();
        assertEquals("Speaker", scanResult(1).getAdvertisementData().getName());
        assertEquals(-50, scanResult(1).getRssi());

        // Once discovery has finished, later ACTION_FOUND broadcasts are dropped, so the count
        // stays at two.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        activity.sendBroadcast(found(speaker, (short) -40));
        idle();
        assertEquals(2, sent("ScanResult").size());
    }

    @Test
    public void permissionPromptAsksThenScansOrRefuses() {
        // Denying one permission brings up the permission_text dialog. Confirming it requests
        // permissions with code 1452, and the scan call stays pending until that result comes in.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Reply granted = call("startScan", null);
        assertEquals(activity.getString(R.string.permission_text), shadowOf(clickOk()).getMessage().toString());
        assertEquals(1452, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(granted.answered);
        // 0 is PackageManager.PERMISSION_GRANTED; with all four granted the scan goes on to
        // discovery.
        int[] grants = {0, 0, 0, 0};
        assertTrue(registrar.onRequestPermissionsResult(1452, PERMISSIONS, grants));
        assertTrue(granted.answered);
        assertNull(granted.error);
        assertTrue(adapter.isDiscovering());

        Reply denied = call("startScan", null);
        clickOk();
        // A single denied permission out of four is enough for no_permissions.
        grants[1] = PackageManager.PERMISSION_DENIED;
        registrar.onRequestPermissionsResult(1452, PERMISSIONS, grants);
        assertEquals("no_permissions", denied.error);

        cancellingTheDialogAnswersNull();
    }

    @Test
    public void locationPromptOpensSettingsThenScansOrRefuses() {
        // With GPS off, the location_switch dialog opens the location settings screen for a
        // result. Both returns below report RESULT_OK to code 100200, so whether the scan proceeds
        // depends only on the location state at that moment.
        setLocation(false);
        Reply turnedOn = call("startScan", null);
        assertEquals(activity.getString(R.string.location_switch), shadowOf(clickOk()).getMessage().toString());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        setLocation(true);
        registrar.onActivityResult(100200, Activity.RESULT_OK, null);
        assertTrue(turnedOn.answered);
        assertNull(turnedOn.error);

        setLocation(false);
        Reply stillOff = call("startScan", null);
        clickOk();
        registrar.onActivityResult(100200, Activity.RESULT_OK, null);
        assertEquals("no_permissions", stillOff.error);

        cancellingTheDialogAnswersNull();
    }

    @Test
    public void enableRequestStartsDiscoveryOrShowsAToast() {
        // BLUETOOTH is denied only to bring up the prompt. Turning the adapter off before granting
        // makes the plug-in ask to enable Bluetooth, with request code 10089.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        call("startScan", null);
        clickOk();
        shadowOf(adapter).setEnabled(false);
        registrar.onRequestPermissionsResult(1452, PERMISSIONS, new int[] {0, 0, 0, 0});
        assertEquals(10089, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // A cancelled enable request shows a toast; an accepted one, with the adapter now on,
        // starts discovery.
        registrar.onActivityResult(10089, Activity.RESULT_CANCELED, null);
        assertEquals("Please enable Bluetooth", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        registrar.onActivityResult(10089, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void stopScanAndPausingCancelTheScans() {
        call("startScan", null);
        // startScan registers one LE scan callback; stopScan removes it and also ends classic
        // discovery.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertNull(call("stopScan", null).error);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());

        call("startScan", null);
        // Pausing the Activity also stops the LE scan, without any stopScan call.
        controller.pause();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
