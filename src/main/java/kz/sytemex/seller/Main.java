/*
 * The app's one screen: a WebView showing the bundled page, joined to it through the "app" bridge.
 * It creates Printer and Update, starts the silent update check, and hands permission grants and
 * activity results back to them. print runs a test label or a picked PDF label on worker, one at
 * a time under Printer.busy. js runs script in the page and toast shows a message, both on the UI
 * thread from any thread.
 */
package kz.sytemex.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Main extends Activity {
    /** Request code of the PDF picker. */
    static final int PDF = 31;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** True between onResume and onPause; Update shows dialogs and installs only then. */
    volatile boolean foreground;
    WebView web;
    Printer printer;
    Update update;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("seller", MODE_PRIVATE);
    }

    /** Reads the whole stream, and throws IOException once it holds more than limit bytes. */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
            if (out.size() > limit) throw new IOException();
        }
        return out.toByteArray();
    }

    static int version(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static String ver(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        printer = new Printer(this);
        update = new Update(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        update.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void js(String script) {
        runOnUiThread(() -> {
            if (!isDestroyed()) web.evaluateJavascript(script, null);
        });
    }

    /** Requests 21, 22 and 23 come from Printer.choose(false), choose(true) and check. */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) return;
        if (request == 21) printer.choose(false);
        else if (request == 22) printer.choose(true);
        else if (request == 23) printer.check(false);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == Update.PERMISSION) update.permissions();
        else if (request == PDF && result == RESULT_OK && data != null && data.getData() != null)
            print(data.getData());
    }

    /**
     * Prints the test label when pdf is null, otherwise the picked PDF, copied to the cache first.
     * Only a test print sets tested. Each failure's message is shown.
     */
    void print(Uri pdf) {
        worker.submit(() -> {
            if (!Printer.busy.compareAndSet(false, true)) return;
            File file = new File(getCacheDir(), "label.pdf");
            try {
                if (pdf != null)
                    try (InputStream input = getContentResolver().openInputStream(pdf);
                         OutputStream output = new FileOutputStream(file)) {
                        output.write(read(input, 16000000));
                    }
                printer.preflight(pdf == null);
                int width = printer.large() ? 75 : 58, height = printer.large() ? 120 : 40;
                Bitmap bitmap = pdf == null ? Thermal.sample(width, height) : Thermal.render(file, width, height);
                printer.transfer(Thermal.encode(bitmap, printer.zpl()));
                if (pdf == null) printer.prefs.edit().putBoolean("tested", true).apply();
            } catch (IllegalArgumentException e) {
                toast(e.getMessage());
            } catch (Exception e) {
                toast("Не удалось напечатать. Проверьте принтер и повторите.");
            } finally {
                file.delete();
                Printer.busy.set(false);
                js("render()");
            }
        });
    }

    /** The page calls these from its own thread, so each action moves to the UI thread. */
    final class Bridge {
        @JavascriptInterface
        public void choose(boolean ble) { runOnUiThread(() -> printer.choose(ble)); }

        @JavascriptInterface
        public void check() { runOnUiThread(() -> printer.check(true)); }

        @JavascriptInterface
        public void config(boolean large, boolean zpl) {
            runOnUiThread(() -> {
                printer.config(large, zpl);
                js("render()");
            });
        }

        @JavascriptInterface
        public void test() { print(null); }

        @JavascriptInterface
        public void pdf() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PDF));
        }

        @JavascriptInterface
        public void upgrade() { runOnUiThread(() -> update.check(true)); }

        @JavascriptInterface
        public String desc() { return printer.desc(); }

        @JavascriptInterface
        public String status() { return printer.status(); }

        @JavascriptInterface
        public boolean large() { return printer.large(); }

        @JavascriptInterface
        public boolean zpl() { return printer.zpl(); }
    }
}
