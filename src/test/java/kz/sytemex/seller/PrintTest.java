/*
 * Drives printing end to end under Robolectric, with a bonded fake Bluetooth device as the
 * printer. A bridge call or a picker result queues Main.print on worker, and printed() waits for
 * that job and returns the bytes the device's socket received. The tests cover the test label in
 * TSPL and ZPL, the tested gate on PDF labels, and the refusal of a PDF of another size or with
 * two pages. The refusal texts are the IllegalArgumentException messages that Main.print shows as
 * toasts.
 */
package kz.sytemex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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
        // Grants BLUETOOTH_CONNECT, turns the adapter on and stores the bonded device's address
        // under "mac" in the printer's preferences, so a print job is aimed at this device.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        main.printer.prefs.edit().putString("mac", device.getAddress()).apply();
        // The standard Serial Port Profile UUID; the shadow socket's sink is an input stream of
        // whatever the app writes to that socket.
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
        // worker is a single-thread executor, so this empty task runs only after the queued print,
        // including its finally block, has ended.
        main.worker.submit(() -> { }).get();
        // join bounds the drain to 2000 ms, and interrupt then stops a reader that is still
        // blocked on the sink.
        reader.join(2000);
        reader.interrupt();
        // Runs the toast and js("render()") that the worker posted through runOnUiThread, so
        // ShadowToast can see the message.
        shadowOf(Looper.getMainLooper()).idle();
        // Main.print clears busy in its finally block, so busy is false after both a sent job and
        // a refused one.
        assertFalse(Printer.busy.get());
        // ISO-8859-1 maps each byte to one char, so binary bitmap bytes survive and a "\0" can be
        // searched for.
        return received.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void testPrintSendsTsplAndSetsTested() throws Exception {
        // print(null) renders the sample label; with large off, Main picks 58 × 40 mm.
        app.test();
        assertTrue(printed().startsWith("SIZE 58 mm,40 mm\r\n"));
        // Only a successful test print stores tested=true, which ready() is expected to report.
        assertTrue(main.printer.ready());
    }

    @Test
    public void largeZplTestPrint() throws Exception {
        // Large gives 75 × 120 mm; at 8 dots per mm that is ^PW600 (75 × 8) and ^LL960 (120 × 8).
        app.config(true, true);
        app.test();
        assertTrue(printed().startsWith("^XA^PW600^LL960^"));
    }

    /** Writes a PDF of the given pages, each width × height mm with a black box, and picks it. */
    void pick(float width, float height, int pages) throws Exception {
        File file = new File(main.getFilesDir(), "label.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Converts mm to PDF points at 72 per inch: 58 mm gives 164.4 pt and 40 mm gives
                // 113.4 pt.
                PDPage page = new PDPage(new PDRectangle(width * 72 / 25.4f, height * 72 / 25.4f));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // A filled 60 × 40 pt box, so the rendered page is not blank.
                    content.addRect(20, 20, 60, 40);
                    content.fill();
                }
            }
            document.save(file);
        }
        // The test runs on the main thread, so runOnUiThread starts the picker at once and the
        // shadow records its intent.
        app.pdf();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Main.onActivityResult sees code PDF, RESULT_OK and a Uri, and queues print with the
        // file.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pdfNeedsTestPrintThenPrintsOnePageOfTheRoll() throws Exception {
        pick(58, 40, 1);
        // Without a prior test print, nothing reaches the socket and the message asks for the
        // check first.
        assertEquals("", printed());
        assertEquals("Сначала проверьте принтер в разделе «Ещё».", ShadowToast.getTextOfLatestToast());
        main.printer.prefs.edit().putBoolean("tested", true).apply();
        pick(58, 40, 1);
        String job = printed();
        // A 58 × 40 mm label is 464 × 320 dots, and BITMAP gives its width in bytes: 464 / 8 = 58.
        assertTrue(job.startsWith("SIZE 58 mm,40 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0,58,320,0,"));
        // Raw bitmap bytes follow the header, and the ISO-8859-1 decoding keeps any zero byte
        // among them.
        assertTrue(job.contains("\0"));
    }

    @Test
    public void pdfOfOtherSizeOrTwoPagesIsRefused() throws Exception {
        main.printer.prefs.edit().putBoolean("tested", true).apply();
        // A 100 × 150 mm page does not match the 58 × 40 roll, so it is refused before anything is
        // sent.
        pick(100, 150, 1);
        assertEquals("", printed());
        assertEquals("Размер PDF не совпадает с рулоном. Проверьте формат в настройках.", ShadowToast.getTextOfLatestToast());
        // Two pages of the right size are refused on page count alone.
        pick(58, 40, 2);
        assertEquals("", printed());
        assertEquals("Ожидалась одна этикетка. Проверьте PDF.", ShadowToast.getTextOfLatestToast());
    }
}
