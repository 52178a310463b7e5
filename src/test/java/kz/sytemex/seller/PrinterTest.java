/*
 * Tests choosing and checking a printer through the bridge under Robolectric. The permission
 * request codes checked here are the ones Main.onRequestPermissionsResult routes back to Printer.
 * The tests pick a bonded SPP device from a dialog, pick a device from a BLE scan that should list
 * only named devices, and check with Bluetooth off. settle() lets queued worker jobs and the UI
 * work they post finish before the status is read.
 */
package kz.sytemex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    Main main;
    Main.Bridge app;
    BluetoothAdapter adapter;

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        app = (Main.Bridge) shadowOf(main.web).getJavascriptInterface("app");
        adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Makes a named, bonded device that the adapter hands back for the same address.
     */
    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    void settle() throws Exception {
        // The single-thread worker runs this empty task last, so any job queued before it has
        // ended; idling then runs what that job posted to the UI thread.
        main.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairedPickIsSavedAndProbed() throws Exception {
        app.choose(false);
        // With BLUETOOTH_CONNECT not granted, choose(false) asks for it with code 21.
        assertEquals(21, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setBondedDevices(Set.of(device("AA:BB:CC:DD:EE:FF", "P1")));
        // Called directly with every result granted, so Main goes on to printer.choose(false),
        // which should now list the bonded device.
        main.onRequestPermissionsResult(21, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Set before the pick, so the assertFalse below shows that choosing a device clears the
        // test flag.
        main.printer.prefs.edit().putBoolean("tested", true).apply();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        assertEquals("AA:BB:CC:DD:EE:FF", main.printer.address());
        // Name, the last two address bytes and the transport, joined by " · ".
        assertEquals("P1 · EE:FF · SPP", app.desc());
        assertFalse(main.printer.ble());
        assertFalse(main.printer.prefs.getBoolean("tested", true));
        // Lets whatever the pick queued on worker finish before the status is read.
        settle();
        assertTrue(app.status(), app.status().startsWith("ok|"));
    }

    @Test
    public void bleScanListsNamedDevicesAndSavesBle() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        app.choose(true);
        // With both permissions granted, choose(true) registers a scan callback, the only one
        // taken here.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A device with no name; the next one is named B1.
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), null, -50, 0));
        callback.onScanResult(1, new ScanResult(device("AA:BB:CC:DD:EE:01", "B1"), null, -50, 0));
        // Advances the main looper by 6 seconds, past the delay the scan posts, so the result
        // dialog is shown.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // One entry means the unnamed device was left out.
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("B1 · EE:01 · BLE", app.desc());
        assertTrue(main.printer.ble());
    }

    @Test
    public void checkWithBluetoothOffOpensSettings() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the adapter off, check(true) should open the Bluetooth settings and report a status
        // starting "off|".
        shadowOf(adapter).setEnabled(false);
        app.check();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(app.status().startsWith("off|"));
    }
}
