/*
 * Keeps the settings for one user-chosen Bluetooth printer in shared preferences: its address,
 * label, transport flag, tested flag and layout options. It sends bytes to that printer over a
 * classic RFCOMM serial socket or over BLE GATT. choose lists bonded devices or runs a six-second
 * BLE scan, and list shows a picker that saves the selection and starts check. check (a probe with
 * no data) and transfer (a real print) both go through connect, and mark records their progress.
 * status reads that progress back as "state|timestamp" after each activity.js repaint. The static
 * busy flag and the checking flag stop settings changes and overlapping probes while work is in
 * flight.
 */
package kz.sytemex.seller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class Printer {
    /**
     * Shared by every Printer instance. While it is set, config and choose return at once, check
     * skips its probe, and the device picker refuses a new selection.
     */
    static final AtomicBoolean busy = new AtomicBoolean();
    final Main activity;
    final SharedPreferences prefs;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set through compareAndSet in check and cleared in the worker's finally block, so at most one
     * background probe runs at a time.
     */
    final AtomicBoolean checking = new AtomicBoolean();
    /**
     * lastState is the last progress value, and lastDevice is the identity (address plus
     * transport) it belongs to. status resets both when the identity changes.
     */
    volatile String lastState = "idle", lastDevice = "";
    /**
     * Wall-clock milliseconds of the last terminal result (ok, failed or channel). It is 0 for
     * intermediate states and after a reset.
     */
    volatile long lastAt;

    Printer(Main activity) {
        this.activity = activity;
        prefs = Main.prefs(activity);
    }

    BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    String address() {
        return prefs.getString("mac", "");
    }

    String desc() {
        return prefs.getString("device", "");
    }

    /**
     * Printing needs both a stored address and the tested flag. Picking a device or changing a
     * layout option clears that flag.
     */
    boolean ready() {
        return !address().isEmpty() && prefs.getBoolean("tested", false);
    }

    boolean ble() {
        return prefs.getBoolean("ble", false);
    }

    boolean zpl() {
        return prefs.getBoolean("zpl", false);
    }

    boolean large() {
        return prefs.getBoolean("large", false);
    }

    /**
     * Writes only when either option actually differs, and then also clears tested so the new
     * layout has to be verified again. Passing the current values leaves tested untouched.
     */
    void config(boolean large, boolean zpl) {
        if (busy.get()) return;
        if (large != large() || zpl != zpl())
            prefs.edit().putBoolean("large", large).putBoolean("zpl", zpl)
                    .putBoolean("tested", false).apply();
    }

    /**
     * BLUETOOTH_CONNECT is only checked from API 31 on. Below that this always returns true.
     */
    boolean allowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With test=true the tested requirement is skipped so a verification print can run. Each
     * failure is an IllegalArgumentException whose message is meant for the user.
     */
    void preflight(boolean test) {
        if (!test && !ready())
            throw new IllegalArgumentException("Сначала проверьте принтер в разделе «Ещё».");
        if (address().isEmpty() || !allowed() || adapter() == null || !adapter().isEnabled())
            throw new IllegalArgumentException("Включите Bluetooth и выберите принтер в разделе «Ещё».");
    }

    void choose(boolean ble) {
        if (busy.get()) return;
        // BLE scanning needs BLUETOOTH_SCAN from API 31 on, and fine location on older versions.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android.Manifest.permission.BLUETOOTH_SCAN
                : android.Manifest.permission.ACCESS_FINE_LOCATION;
        // The bonded list needs only the connect permission, while BLE also needs the scan
        // permission. Request codes 21 and 22 tell the two modes apart, and this call returns
        // without listing.
        if (!allowed() || (ble && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? (ble ? new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}
                            : new String[]{android.Manifest.permission.BLUETOOTH_CONNECT})
                            : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    ble ? 22 : 21);
            return;
        }
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) {
                activity.toast("Включите Bluetooth на телефоне");
                return;
            }
            if (!ble) {
                list(new ArrayList<>(adapter.getBondedDevices()), false);
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // Keyed by address, so repeated advertisements from one device collapse into one entry
            // in first-seen order. Devices with no name are dropped.
            Map<String, BluetoothDevice> found = new LinkedHashMap<>();
            ScanCallback callback = new ScanCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onScanResult(int type, ScanResult result) {
                    if (result.getDevice().getName() != null) found.put(result.getDevice().getAddress(), result.getDevice());
                }

                @Override
                public void onScanFailed(int code) {
                    activity.toast("Поиск недоступен. Проверьте разрешения Bluetooth.");
                }
            };
            scanner.startScan(callback);
            activity.toast("Ищем BLE-принтеры 6 секунд…");
            // Runs on the main thread after 6000 ms: it stops the scan and shows whatever was
            // found, unless the activity is already destroyed.
            main.postDelayed(() -> {
                try {
                    scanner.stopScan(callback);
                    if (!activity.isDestroyed()) list(new ArrayList<>(found.values()), true);
                } catch (Exception e) {
                    activity.toast("Повторите поиск Bluetooth");
                }
            }, 6000);
        } catch (Exception e) {
            activity.toast("Нет доступа к Bluetooth");
        }
    }

    @SuppressLint("MissingPermission")
    void list(List<BluetoothDevice> all, boolean ble) {
        if (all.isEmpty()) {
            activity.toast(ble
                    ? "Принтер не найден. Закройте Jadens Printer и повторите поиск."
                    : "Нет сопряжённых устройств. Добавьте принтер в Bluetooth телефона или выберите поиск BLE.");
            return;
        }
        // mac.substring(12) keeps the last five characters of the 17-character address. For
        // example, "AA:BB:CC:DD:EE:FF" on a device named P gives "P · EE:FF · SPP".
        String[] labels = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            BluetoothDevice device = all.get(i);
            String mac = device.getAddress();
            labels[i] = (device.getName() != null ? device.getName() : "Bluetooth")
                    + " · " + mac.substring(12) + (ble ? " · BLE" : " · SPP");
        }
        new AlertDialog.Builder(activity)
                .setTitle("Выберите ваш JADENS")
                .setItems(labels, (dialog, which) -> {
                    // Changing the address while a probe or print is running would make that
                    // work's mark calls refer to a printer that is no longer selected.
                    if (busy.get() || checking.get()) {
                        activity.toast("Дождитесь окончания проверки");
                        return;
                    }
                    // Stores the new address, label and transport, and clears tested. The
                    // in-memory state is then reset so an earlier ok is not shown for the new
                    // device, and check(false) probes it without prompting the user.
                    prefs.edit().putString("mac", all.get(which).getAddress())
                            .putString("device", labels[which]).putBoolean("ble", ble)
                            .putBoolean("tested", false).apply();
                    lastState = "idle";
                    lastAt = 0;
                    activity.js("render()");
                    check(false);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Includes the transport, so the same address switched between SPP and BLE counts as a
     * different device for mark and status.
     */
    String identity() {
        return address() + ":" + ble();
    }

    /**
     * Returns "" when every precondition holds, otherwise the first failing reason in the order
     * shown. Bonding is required only for the classic transport. Any exception, such as a
     * permission failure, is reported as "permission".
     */
    @SuppressLint("MissingPermission")
    String base() {
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null) return "missing";
            if (!allowed()) return "permission";
            if (!adapter.isEnabled()) return "off";
            if (address().isEmpty()) return "choose";
            if (!ble() && adapter.getRemoteDevice(address()).getBondState() != BluetoothDevice.BOND_BONDED)
                return "unpaired";
            return "";
        } catch (Exception e) {
            return "permission";
        }
    }

    /**
     * Any base problem or identity change discards the recorded result. An ok older than 30000 ms
     * is reported as old: with lastAt 1000 and a current time of 32001 the result is "old|1000".
     */
    synchronized String status() {
        String state = base();
        String current = identity();
        if (!state.isEmpty() || !current.equals(lastDevice)) {
            lastState = "idle";
            lastAt = 0;
            lastDevice = current;
        }
        if (state.isEmpty()) state = lastState;
        if (state.equals("ok") && System.currentTimeMillis() - lastAt > 30000) state = "old";
        return state + "|" + lastAt;
    }

    /**
     * Drops updates from work started for a device that is no longer selected. Only terminal
     * values get a timestamp, and every call triggers a repaint.
     */
    synchronized void mark(String device, String value) {
        if (!device.equals(identity())) return;
        lastDevice = device;
        lastState = value;
        lastAt = (value.equals("ok") || value.equals("failed") || value.equals("channel"))
                ? System.currentTimeMillis() : 0;
        activity.js("paintPrinter()");
    }

    /**
     * request=true means the user asked, so it tries to resolve the problem: it asks for the
     * permission (code 23), opens Bluetooth settings for off or unpaired, or opens the classic
     * picker for choose. Other cases only repaint.
     */
    void check(boolean request) {
        String base = base();
        if (!base.isEmpty()) {
            if (request) {
                if (base.equals("permission") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    activity.requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 23);
                else if (base.equals("off") || base.equals("unpaired"))
                    try {
                        activity.startActivity(new Intent(
                                android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                    } catch (Exception e) {
                        activity.toast("Откройте Bluetooth в настройках телефона");
                    }
                else if (base.equals("choose")) choose(false);
            }
            activity.js("paintPrinter()");
            return;
        }
        // Returns when busy is set or another probe already holds checking.
        if (busy.get() || !checking.compareAndSet(false, true)) return;
        String current = identity();
        mark(current, "checking");
        activity.worker.submit(() -> {
            String result = "failed";
            try {
                // Re-checked on the worker because the selection or adapter may change before the
                // task runs. Returning here still reaches finally and marks failed, unless the
                // identity changed, in which case mark ignores it.
                if (!current.equals(identity()) || !base().isEmpty()) return;
                // A null payload only connects, and for BLE also locates the write characteristic.
                // An IllegalArgumentException means no usable BLE channel was found and becomes
                // "channel"; any other exception stays "failed".
                connect(null);
                result = "ok";
            } catch (IllegalArgumentException e) {
                result = "channel";
            } catch (Exception ignored) {
            } finally {
                checking.set(false);
                mark(current, result);
            }
        });
    }

    /**
     * Same state reporting as a probe, but the exception is rethrown so the caller also sees the
     * failure.
     */
    void transfer(byte[] data) throws Exception {
        String current = identity();
        mark(current, "connecting");
        try {
            connect(data);
            mark(current, "ok");
        } catch (Exception e) {
            mark(current, e instanceof IllegalArgumentException ? "channel" : "failed");
            throw e;
        }
    }

    @SuppressLint("MissingPermission")
    void connect(byte[] data) throws Exception {
        BluetoothDevice device = adapter().getRemoteDevice(address());
        if (ble()) {
            new LowEnergy().write(activity, device, data);
            return;
        }
        // Standard Serial Port Profile UUID. Try-with-resources closes the socket on every exit
        // path.
        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
            // Closing the socket from the main thread aborts a hung connect or write.
            Runnable cancel = () -> {
                try { socket.close(); } catch (IOException ignored) { }
            };
            // Allows 9 s for a probe and 35 s for a print. Closing the socket from the main thread
            // makes a blocked connect or write throw.
            main.postDelayed(cancel, data == null ? 9000L : 35000L);
            try {
                socket.connect();
                OutputStream output = socket.getOutputStream();
                if (data == null) return;
                mark(identity(), "sending");
                // Sends in 1024-byte chunks: 2500 bytes go out as 1024, 1024 and 452.
                for (int i = 0; i < data.length; i += 1024)
                    output.write(data, i, Math.min(1024, data.length - i));
                output.flush();
                // Keeps the link open 750 ms after the flush before try-with-resources closes the
                // socket.
                Thread.sleep(750);
            } finally {
                // Cancels the pending close once the work finishes or throws.
                main.removeCallbacks(cancel);
            }
        }
    }

    @SuppressLint("MissingPermission")
    final class LowEnergy extends BluetoothGattCallback {
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        /**
         * Payload bytes per write. The default 20 fits the default 23-byte ATT MTU minus its
         * 3-byte header.
         */
        volatile int size = 20;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            events.offer(status == BluetoothGatt.GATT_SUCCESS
                    && state == BluetoothProfile.STATE_CONNECTED ? 1 : -1);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            events.offer(status == BluetoothGatt.GATT_SUCCESS ? 2 : -1);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The 185 requested below gives 182 and is capped to 180. Event 3 is offered even on
            // failure, so the waiter goes on with the previous size.
            if (status == BluetoothGatt.GATT_SUCCESS) size = Math.min(180, mtu - 3);
            events.offer(3);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            events.offer(status == BluetoothGatt.GATT_SUCCESS ? 4 : -1);
        }

        /**
         * Skips events other than the expected one. A missing event within 10 seconds or any
         * failure code throws IOException.
         */
        void waitFor(int expected) throws Exception {
            Integer event;
            do {
                event = events.poll(10, TimeUnit.SECONDS);
                if (event == null || event < 0) throw new IOException();
            } while (event != expected);
        }

        void write(Context context, BluetoothDevice device, byte[] data) throws Exception {
            BluetoothGatt gatt = device.connectGatt(context, false, this,
                    BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) throw new IOException();
            try {
                waitFor(1);
                if (!gatt.discoverServices()) throw new IOException();
                waitFor(2);
                List<BluetoothGattCharacteristic> options = new ArrayList<>();
                BluetoothGattCharacteristic target = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
                        String uuid = item.getUuid().toString();
                        // Only writable characteristics are candidates, and UUIDs beginning with
                        // 00002a are skipped.
                        if ((item.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0
                                || uuid.startsWith("00002a")) continue;
                        options.add(item);
                        // A matching prefix wins, and if several match the last one iterated is
                        // used. Otherwise a single writable candidate is taken. Anything else
                        // throws IllegalArgumentException, which callers report as "channel".
                        if (uuid.startsWith("0000ff02") || uuid.startsWith("0000fff2")
                                || uuid.startsWith("0000ae01") || uuid.startsWith("6e400002"))
                            target = item;
                    }
                }
                if (target == null && options.size() == 1) target = options.get(0);
                if (target == null) throw new IllegalArgumentException(
                        "Не определён канал BLE. Выберите сопряжённый принтер (SPP).");
                // A probe ends here, once a channel has been found.
                if (data == null) return;
                mark(identity(), "sending");
                // If the MTU request is not accepted, no callback is awaited and size stays at 20.
                if (gatt.requestMtu(185)) waitFor(3);
                // Without the acknowledged-write property, write-without-response is used.
                // waitFor(4) still follows each write, and a 14 ms pause paces these writes. For
                // example, 1000 bytes at size 180 take 6 writes: five of 180 and one of 100.
                boolean fast = (target.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0;
                target.setWriteType(fast
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // An overall 60-second limit, checked before each chunk, on top of the 10-second
                // wait for each event.
                long deadline = SystemClock.elapsedRealtime() + 60000;
                int end;
                for (int offset = 0; offset < data.length; offset = end) {
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException();
                    end = Math.min(data.length, offset + size);
                    byte[] part = Arrays.copyOfRange(data, offset, end);
                    target.setValue(part);
                    if (!gatt.writeCharacteristic(target)) throw new IOException();
                    waitFor(4);
                    if (fast) Thread.sleep(14);
                }
                // Waits 800 ms after the last chunk. The finally block then disconnects and closes
                // the GATT on success and on failure.
                Thread.sleep(800);
            } finally {
                gatt.disconnect();
                gatt.close();
            }
        }
    }
}
