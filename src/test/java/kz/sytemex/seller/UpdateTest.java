/*
 * Runs the update flow against UpdateServer over HTTPS, serving a temporary folder per test. The
 * seller.updates property points the app at the server before each Main is built. The tests cover
 * the silent check's offer on the page, an explicit check that sees the installed version, and the
 * install-permission screen followed by a committed PackageInstaller session. They also check that
 * an APK is refused for a wrong digest or a different signing key. await polls with real sleeps,
 * because update work finishes off the test thread and only then posts to the main looper.
 */
package kz.sytemex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Path folder;
    HttpsServer server;
    Main main;

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("update");
        server = UpdateServer.start(folder, 0);
        // Port 0 lets the system pick a free port. The property must be set before Main is built,
        // because onCreate starts update.check(false) straight away.
        System.setProperty("seller.updates", "https://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Offers version 1.0.1 from the given APK, announced with its own SHA-256 or a wrong one. */
    void announce(String apk, boolean rightDigest) throws Exception {
        byte[] data = Files.readAllBytes(Path.of("src/test/resources", apk));
        Files.write(folder.resolve("SyteMex-Seller-1.0.1.apk"), data);
        // The wrong digest is the hash of one zero byte, which differs from the APK's own.
        String digest = rightDigest ? Update.hash(data) : Update.hash(new byte[1]);
        Files.writeString(folder.resolve("version.json"), "{\"code\":2,\"bytes\":" + data.length
                + ",\"version\":\"1.0.1\",\"apk\":\"SyteMex-Seller-1.0.1.apk\",\"sha256\":\"" + digest + "\"}");
    }

    void await(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so work
        // posted from the update thread runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String page() {
        String script = ((ShadowWebView) shadowOf(main.web)).getLastEvaluatedJavascript();
        // Null until some script has been evaluated.
        return script == null ? "" : script;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    Main.Bridge start() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits for the silent check started in onCreate to finish, so each test acts on a settled
        // state.
        await(() -> !main.update.busy);
        return (Main.Bridge) shadowOf(main.web).getJavascriptInterface("app");
    }

    @Test
    public void silentCheckAdvertisesAndExplicitCheckSeesInstalledVersion() throws Exception {
        announce("update/SyteMex-Seller-1.0.1.apk", true);
        Main.Bridge app = start();
        // The silent check leaves the offer label in the last script sent to the page.
        assertTrue(page(), page().contains("\"Обновить до 1.0.1\""));
        // Replaces the offer with code 1 and version 1.0.0, so the explicit check should find
        // nothing newer.
        Files.writeString(folder.resolve("version.json"), "{\"code\":1,\"bytes\":1,\"version\":\"1.0.0\","
                + "\"apk\":\"SyteMex-Seller-1.0.0.apk\",\"sha256\":\"" + Update.hash(new byte[1]) + "\"}");
        app.upgrade();
        await(() -> page().contains("\"Установлена последняя версия · 1.0.0\""));
    }

    @Test
    public void permissionThenVerifiedInstallAndResult() throws Exception {
        announce("update/SyteMex-Seller-1.0.1.apk", true);
        Main.Bridge app = start();
        PackageManager manager = main.getPackageManager();
        // Gives the installed package the same signatures as the offered APK, so a signature
        // comparison between them matches.
        shadowOf(manager).getInternalMutablePackageInfo(main.getPackageName()).signatures = manager.getPackageArchiveInfo(
                "src/test/resources/update/SyteMex-Seller-1.0.1.apk", PackageManager.GET_SIGNATURES).signatures;
        app.upgrade();
        await(() -> dialog() != null);
        // Accepting the offer without install permission should open the unknown-sources settings
        // with request code Update.PERMISSION.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        var settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Update.PERMISSION, settings.requestCode);
        // Allows installs before the result arrives; Main.onActivityResult routes
        // Update.PERMISSION to update.permissions(), which should go on to download and install.
        shadowOf(manager).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        PackageInstaller installer = manager.getPackageInstaller();
        await(() -> !installer.getAllSessions().isEmpty() && !main.update.busy);
        // The committed session's status receiver gets the outcome, as the system sends it.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(
                sessions.get(installer.getAllSessions().get(0).getSessionId())), "statusReceiver");
        // Sends STATUS_SUCCESS to that receiver as the system would, which should produce the
        // success toast.
        receiver.sendIntent(main, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LEPIVO Seller обновлён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongDigestOrSignatureIsRefused() throws Exception {
        announce("update/SyteMex-Seller-1.0.1.apk", false);
        Main.Bridge app = start();
        // Installs are already allowed, so no settings screen comes between the offer and the
        // digest check.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        app.upgrade();
        await(() -> dialog() != null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Размер или контрольная сумма не совпали."));
        // other-key.apk is announced with its correct digest, so it passes the digest check and
        // fails on version or signature.
        announce("other-key.apk", true);
        app.upgrade();
        await(() -> shadowOf(dialog()).getMessage().toString().startsWith("Версия или подпись не совпадает."));
    }
}
