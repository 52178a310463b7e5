package kz.sytemex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    Main main;
    Main.Bridge app;
    InputStream sink;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        app = (Main.Bridge) shadowOf(main.web).getJavascriptInterface("app");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        main.printer.prefs.edit().putString("mac", device.getAddress()).apply();
        sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
    }

    /** Runs the queued print while another thread drains what the printer's socket received. */
    String printed() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                byte[] buffer = new byte[4096];
                for (int count; (count = sink.read(buffer)) != -1; ) received.write(buffer, 0, count);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        main.worker.submit(() -> { }).get();
        reader.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Printer.busy.get());
        return received.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void testPrintSendsTsplAndSetsTested() throws Exception {
        app.test();
        assertTrue(printed().startsWith("SIZE 58 mm,40 mm\r\n"));
        assertTrue(main.printer.ready());
    }

    @Test
    public void largeZplTestPrint() throws Exception {
        app.config(true, true);
        app.test();
        assertTrue(printed().startsWith("^XA^PW600^LL960^"));
    }
}
