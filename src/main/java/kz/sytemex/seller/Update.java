/*
 * Checks a remote JSON manifest for a newer build of the app, downloads and verifies the announced
 * APK, and hands it to Android's PackageInstaller. check does the network and file work on a
 * background thread and reports progress through banner, which updates an 'upgrade' button in the
 * host page through js, and through fail, which shows a dialog. The busy and asking flags stop a
 * second check from starting while one is running or while the user is on the install-permission
 * settings screen. install commits a session whose outcome arrives at the Result receiver, which
 * turns status codes into messages through reason.
 */
package kz.sytemex.seller;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Update {
  /**
   * Request code passed to startActivityForResult when opening the unknown-sources settings
   * screen.
   */
  static final int PERMISSION = 914;

  final Main activity;
  /**
   * Set when a check starts; each exit path of check clears it on the UI thread, either directly
   * or through fail.
   */
  boolean busy;
  /**
   * True while the user has been sent to the permission settings; permissions() clears it.
   */
  boolean asking;
  Update(Main host) { activity = host; }
  /**
   * The timestamp query makes each URL distinct so no cached copy is reused. Redirects are
   * disabled, so a 3xx answer fails the 200 test and throws. A declared length above limit is
   * rejected before reading the body.
   */
  static byte[] fetch(String path, int limit) throws Exception { HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("seller.updates", "https://updates.example/seller/") + path + "?check=" + System.currentTimeMillis()).openConnection(); c.setConnectTimeout(8500); c.setReadTimeout(16000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); try { if (c.getResponseCode() != 200 || c.getContentLengthLong() > limit) throw new IOException(); return Main.read(c.getInputStream(), limit); } finally { c.disconnect(); } }
  /**
   * Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so a byte of -1
   * becomes "ff" and the 32-byte digest gives the 64 characters the manifest pattern expects.
   */
  static String hash(byte[] data) throws Exception { StringBuilder s = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format(Locale.US, "%02x", b & 255)); return s.toString(); }
  /**
   * JSONObject.quote turns the caption into a quoted, escaped JavaScript string literal, so quotes
   * in the text cannot break the script.
   */
  void banner(String caption, boolean disabled) { activity.js("(function(){let b=document.getElementById('upgrade');b.textContent=" + JSONObject.quote(caption) + ";b.hidden=false;b.disabled=" + disabled + "})()"); }
  /**
   * busy is cleared before the destroyed check, so a later check can still start. The dialog
   * appears only while the activity is in the foreground.
   */
  void fail(String message) { activity.runOnUiThread(() -> { busy = false; if (activity.isDestroyed()) return; banner("Проверить обновление", false); if (activity.foreground) new AlertDialog.Builder(activity).setTitle("Обновление LEPIVO Seller").setMessage(message).setPositiveButton("Понятно", null).show(); }); }
  void check(boolean explicit) {
    // A repeated tap is ignored rather than queued.
    if (busy || asking) return; busy = true;
    if (explicit) banner("Проверяем версию…", true);
    new Thread(() -> {
      try {
        JSONObject metadata = new JSONObject(new String(fetch("version.json", 4096), "UTF-8"));
        int code = metadata.getInt("code");
        int length = metadata.getInt("bytes");
        String versionName = metadata.getString("version");
        String apk = metadata.getString("apk");
        String digest = metadata.getString("sha256");
        // Example: version "1.2.3" passes and requires apk "SyteMex-Seller-1.2.3.apk", while "1.2"
        // fails the three-part pattern. The size must lie between 1 and 16000000 bytes.
        if (!versionName.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}") ||
            !apk.equals("SyteMex-Seller-" + versionName + ".apk") ||
            !digest.matches("[0-9a-f]{64}") || length < 1 || length > 16000000) throw new IOException();
        // A code equal to or below Main.version(activity) means no update is needed.
        if (code <= Main.version(activity)) {
          activity.runOnUiThread(() -> { busy = false;
            if (explicit) banner("Установлена последняя версия · " + Main.ver(activity), false); });
          return;
        }
        // Automatic checks only advertise the new version; downloading happens only when explicit
        // is true.
        if (!explicit) { activity.runOnUiThread(() -> { busy = false;
          banner("Обновить до " + versionName, false); }); return; }
        // Without install permission the user is offered the settings screen, and the check ends
        // there.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
          activity.runOnUiThread(() -> { busy = false;
            if (!activity.foreground) return;
            banner("Обновить до " + versionName, false);
            new AlertDialog.Builder(activity)
              .setTitle("Разрешение Android").setMessage("Чтобы обновлять приложение без браузера, разрешите установку из LEPIVO Seller. Вернитесь сюда для продолжения. Разрешение можно отключить после установки.")
              .setNegativeButton("Отмена", null).setPositiveButton("Открыть настройки", (dialog, which) -> {
                try { asking = true; activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())), PERMISSION); }
                catch (Exception ignored) { asking = false; fail("Откройте настройки Android и проверьте разрешение на установку из LEPIVO Seller."); }
              }).show(); }); return;
        }
        // The size is rounded up to whole kilobytes, for example 1500 bytes gives (1500+1023)/1024
        // = 2 KB.
        banner("Загружаем " + versionName + " · " + ((length + 1023) / 1024) + " КБ", true);
        byte[] data = fetch(apk, length);
        // The length is compared first because the manifest length was also used as the read
        // limit.
        if (data.length != length || !hash(data).equals(digest)) { fail("Размер или контрольная сумма не совпали. Файл отклонён. Повторите загрузку."); return; }
        File file = File.createTempFile("upgrade-", ".apk", activity.getCacheDir());
        // The downloaded package must match the announced version and be signed like the installed app
        try { try (OutputStream output = new FileOutputStream(file)) { output.write(data); }
          PackageManager manager = activity.getPackageManager();
          PackageInfo uploaded = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
          PackageInfo current = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
          // The archive is accepted only if its package name, version code and version name match
          // the manifest and the installed app, and it has exactly one signature equal to the
          // installed signatures.
          if (uploaded == null || !current.packageName.equals(uploaded.packageName) || uploaded.versionCode != code ||
              !versionName.equals(uploaded.versionName) || uploaded.signatures == null || uploaded.signatures.length != 1 ||
              !Arrays.equals(uploaded.signatures, current.signatures)) {
            fail("Версия или подпись не совпадает. Установка отменена. Сохраните установленное приложение."); return; }
        } finally { file.delete(); }
        // The foreground test sits after the download because the download may take long enough
        // for the user to leave the app.
        if (!activity.foreground) { fail("Вернитесь в приложение и нажмите «Обновить»."); return; }
        install(data);
        // After commit the outcome is reported by Result, so the banner goes back to offering the
        // update.
        activity.runOnUiThread(() -> { busy = false; banner("Обновить до " + versionName, false); });
        return;
      } catch (SecurityException ignored) { fail(reason(PackageInstaller.STATUS_FAILURE_BLOCKED)); return; }
        catch (Exception ignored) { }
      // Failures of automatic checks stay silent and only clear busy.
      if (explicit) fail("Не удалось получить обновление. Проверьте интернет и свободное место. Текущая версия сохранена."); else activity.runOnUiThread(() -> busy = false);
    }).start();
  }
  /**
   * Re-runs the full explicit check when the permission is now granted.
   */
  void permissions() { asking = false; if (activity.getPackageManager().canRequestPackageInstalls()) check(true); else fail(reason(PackageInstaller.STATUS_FAILURE_BLOCKED)); }
  void install(byte[] data) throws Exception {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(activity.getPackageName()); parameters.setSize(data.length);
    // From API 31 the session asks for user confirmation, which Result receives as
    // STATUS_PENDING_USER_ACTION.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int identifier = installer.createSession(parameters);
    try (PackageInstaller.Session session = installer.openSession(identifier)) {
      try (OutputStream output = session.openWrite("base.apk", 0, data.length)) { output.write(data); session.fsync(output); }
      // The action and request code both carry the session identifier, so under
      // FLAG_UPDATE_CURRENT each session gets its own PendingIntent.
      Intent result = new Intent(activity, Result.class).setAction(activity.getPackageName() + ".INSTALL." + identifier);
      // FLAG_MUTABLE on Android 12 and later
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent callback = PendingIntent.getBroadcast(activity, identifier, result, flags);
      // Throwing here abandons the written session instead of committing it while the app is in
      // the background.
      if (!activity.foreground) throw new IOException();
      session.commit(callback.getIntentSender());
    } catch (Exception exception) { installer.abandonSession(identifier); throw exception; }
  }
  /**
   * For a pending confirmation the system intent is started with FLAG_ACTIVITY_NEW_TASK because
   * the receiver context is not an activity. status is set to BLOCKED first, so if that launch
   * throws, the toast shows the blocked message.
   */
  public static class Result extends BroadcastReceiver { @Override public void onReceive(Context context, Intent intent) { int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE); if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) { Intent action = intent.getParcelableExtra(Intent.EXTRA_INTENT); status = PackageInstaller.STATUS_FAILURE_BLOCKED; try { context.startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception ignored) { }} Toast.makeText(context, status == PackageInstaller.STATUS_SUCCESS ? "LEPIVO Seller обновлён" : reason(status), Toast.LENGTH_LONG).show(); }}
  /**
   * Maps installer status codes to messages; any code not listed is shown as a number.
   */
  static String reason(int status) { switch (status) { case PackageInstaller.STATUS_FAILURE_BLOCKED: return "Android заблокировал установку. Проверьте разрешение для LEPIVO Seller и ограничения устройства."; case PackageInstaller.STATUS_FAILURE_ABORTED: return "Установка отменена. Нажмите «Обновить», чтобы повторить."; case PackageInstaller.STATUS_FAILURE_INVALID: return "Android отклонил файл обновления. Повторите загрузку."; case PackageInstaller.STATUS_FAILURE_CONFLICT: return "Конфликт с установленной версией. Не удаляйте приложение. Сообщите версию из раздела «Ещё»."; case PackageInstaller.STATUS_FAILURE_STORAGE: return "Недостаточно места для обновления. Освободите память телефона."; case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "Эта версия не совместима с устройством."; default: return "Не удалось установить обновление. Код Android " + status; } }
}
