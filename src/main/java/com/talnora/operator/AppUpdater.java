/*
 * Checks a server for a newer build of the running app once per process and, if the user agrees,
 * downloads and installs it with the platform package installer. checkOnStart runs fetch and
 * verify on a daemon thread. verify accepts a record only when its payload text carries a valid
 * ECDSA signature under the embedded public key, and turns it into a Release whose code, size and
 * SHA-256 digest bind every later step. offer and begin run on the main thread and require the
 * install-unknown-apps permission before a Progress sheet streams the file to the cache, checks
 * its size and digest, and commits a PackageInstaller session. InstallReceiver gets the session
 * result and sends failures back to the latest Progress through the static weak reference.
 */
package com.talnora.operator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Operatör mobil uygulaması güncellemesi.
 *
 * <p>Sunucudan yalnızca açık anahtarla doğrulanan güncelleme bildirimi kabul edilir.
 * Önce sistem yükleme izni alınır, ardından APK yerel dosyaya yazılarak SHA-256
 * bütünlüğü denetlenir ve ancak bundan sonra PackageInstaller oturumu açılır.</p>
 */
public final class AppUpdater {

    static final String SERVER = "https://updates.example";
    private static final String CHECK_PATH = "/api/guncelleme/mobil";
    private static final String DOWNLOAD_PATH = "/indir/mobil";
    private static final String PRODUCT = "TalnoraSuite";
    private static final String FILE = "Talnora-Mobil.apk";
    /**
     * Upper bound for the size announced in the signed payload; verify rejects anything larger.
     */
    private static final long MAX_SIZE = 512L * 1024L * 1024L;
    private static final int TIMEOUT_MS = 6000;
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Cap on the check response body; fetch stops reading and returns null once the body grows
     * past it.
     */
    private static final int RECORD_MAX = 64 * 1024;
    /**
     * Action on the broadcast the installer session reports to; the intent also names
     * InstallReceiver by class.
     */
    private static final String ACTION_INSTALL = "com.talnora.operator.KURULUM_SONUCU";
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEclHiKIkFDVMYOKbPagk1/Xx0nHk4YmilmonVjnpGLNVHuNnKmpG+XeJbIiFBmajIkfZIm7n55+b3cPtTWCcnYA==";

    /**
     * Makes the check run at most once per process; it is never reset, so later activities skip
     * it.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Most recently started Progress, read by InstallReceiver.report; held weakly so a closed
     * sheet and its activity can be collected.
     */
    private static WeakReference<Progress> current = new WeakReference<>(null);

    private AppUpdater() {
    }

    public static void checkOnStart(Activity activity) {
        // compareAndSet lets only one of several concurrent callers start a worker; a null
        // activity returns before the flag flips, so a later real call still runs.
        if (activity == null || !started.compareAndSet(false, true)) return;
        // The worker uses the application context and holds the activity only weakly, so a slow
        // network call does not keep a closed screen alive.
        Context app = activity.getApplicationContext();
        WeakReference<Activity> host = new WeakReference<>(activity);
        Thread worker = new Thread(() -> {
            try {
                cleanDownloads(app);
                Release release = fetch();
                // An update is offered only when the signed code is strictly greater than the
                // installed one. installedCode may throw, and that ends up in the silent catch.
                if (release == null || release.code <= installedCode(app)) return;
                String installed = installedName(app);
                main.post(() -> {
                    Activity live = host.get();
                    // The activity may have closed during the network wait; in that case the offer
                    // is dropped instead of being shown on a dead window.
                    if (live != null && !live.isFinishing() && !live.isDestroyed()) {
                        offer(live, release, installed);
                    }
                });
            } catch (Exception ignored) {
                // Güncelleme denetimi açılıştan daima arka planda ve sessiz yürür.
            }
        }, "talnora-guncelleme");
        worker.setDaemon(true);
        worker.start();
    }

    private static Release fetch() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER + CHECK_PATH).openConnection();
        http.setConnectTimeout(TIMEOUT_MS);
        http.setReadTimeout(TIMEOUT_MS);
        http.setUseCaches(false);
        try {
            // Any non-200 answer means no update; connection errors propagate as exceptions
            // instead.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                    // The size is checked after each chunk, so an oversized reply is abandoned
                    // soon after it passes the cap, and the finally block still disconnects.
                    if (body.size() > RECORD_MAX) return null;
                }
            }
            return verify(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            http.disconnect();
        }
    }

    /**
     * All exceptions are caught, so every failure returns null: malformed JSON, bad base64, wrong
     * signature length, failed verification or any payload field out of range. The signature
     * covers the exact bytes of the payload string and is checked before that string is parsed, so
     * fields are read only from signed text.
     */
    static Release verify(String raw) {
        try {
            JSONObject record = new JSONObject(raw);
            String payloadText = record.getString("payload");
            byte[] signature = Base64.decode(record.getString("signature"), Base64.DEFAULT);
            // Only the 64-byte raw form, two 32-byte halves, is accepted; any other length is
            // rejected before the key is built.
            if (signature.length != 64) return null;

            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payloadText.getBytes(StandardCharsets.UTF_8));
            // SHA256withECDSA in java.security verifies DER-encoded signatures, hence the
            // conversion.
            if (!verifier.verify(toDer(signature))) return null;

            JSONObject payload = new JSONObject(payloadText);
            // optString gives an empty string for a missing key, so an absent product or file
            // fails this exact match.
            if (!PRODUCT.equals(payload.optString("product"))
                    || !FILE.equals(payload.optString("file"))) return null;
            long size = payload.optLong("size", -1L);
            // The -1 default rejects a missing size. A positive size also guards the percent
            // division during download.
            if (size <= 0L || size > MAX_SIZE) return null;
            // Lowercased because hex() always produces lowercase, so an uppercase digest from the
            // server still compares equal.
            String digest = payload.optString("sha256").toLowerCase(Locale.ROOT);
            if (!digest.matches("[0-9a-f]{64}")) return null;
            String version = payload.optString("version");
            int code = versionCode(version);
            // versionCode returns 0 for any malformed version string.
            if (code <= 0) return null;
            return new Release(version, code, size, digest);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Ham 64 baytlık r||s imzasını DER SEQUENCE biçimine çevirir.
    private static byte[] toDer(byte[] raw) {
        // Example: if both halves have the top bit set and no leading zeros, each becomes a
        // 35-byte INTEGER, the length byte is 70 and the result is 72 bytes. The one-byte length
        // form is enough because the contents never reach 128.
        byte[] r = derInteger(raw, 0);
        byte[] s = derInteger(raw, 32);
        byte[] der = new byte[2 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, der, 2, r.length);
        System.arraycopy(s, 0, der, 2 + r.length, s.length);
        return der;
    }

    /**
     * Skips leading zero bytes but always keeps the last one, so an all-zero half becomes 02 01
     * 00. When the first kept byte has its top bit set, the fresh zero-filled array leaves a 0x00
     * pad in front so the value stays positive. For example, a half starting with 0x9A gives 02 21
     * 00 9A followed by the rest, 35 bytes in all.
     */
    private static byte[] derInteger(byte[] raw, int offset) {
        int position = offset;
        int end = offset + 32;
        while (position < end - 1 && raw[position] == 0) position++;
        boolean signPad = (raw[position] & 0x80) != 0;
        int length = end - position;
        byte[] value = new byte[2 + length + (signPad ? 1 : 0)];
        value[0] = 0x02;
        value[1] = (byte) (length + (signPad ? 1 : 0));
        System.arraycopy(raw, position, value, 2 + (signPad ? 1 : 0), length);
        return value;
    }

    static int versionCode(String version) {
        // The digit limits keep the fields from overlapping and the result within int range.
        // Example: "2.3.15" gives 2*10000 + 3*100 + 15 = 20315; the largest accepted value,
        // "9999.99.99", gives 99999999.
        if (version == null || !version.matches("\\d{1,4}\\.\\d{1,2}\\.\\d{1,2}")) return 0;
        String[] parts = version.split("\\.");
        return Integer.parseInt(parts[0]) * 10000
                + Integer.parseInt(parts[1]) * 100
                + Integer.parseInt(parts[2]);
    }

    private static PackageInfo info(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private static long installedCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo value = info(context);
        // getLongVersionCode exists from API 28; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? value.getLongVersionCode() : value.versionCode;
    }

    private static String installedName(Context context) {
        try {
            String value = info(context).versionName;
            // "?" stands in for a missing versionName in the offer text.
            return value != null ? value : "?";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "?";
        }
    }

    private static String mb(long bytes) {
        // The Turkish locale uses a decimal comma, so 1572864 bytes prints as "1,5 MB".
        return String.format(new Locale("tr", "TR"), "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Runs on the main thread through checkOnStart's post. The secondary button only closes the
     * sheet; the primary closes it and hands the release to begin.
     */
    private static void offer(Activity activity, Release release, String installed) {
        Sheet sheet = new Sheet(activity, "Yeni sürüm hazır",
                "Talnora " + release.version + " yayımlandı. Bu telefonda " + installed + " kurulu.");
        sheet.add(Ui.small(activity, "İndirme boyutu: " + mb(release.size)));
        sheet.add(Ui.buttonRow(activity,
                Ui.button(activity, "Güncellemeden devam et", Ui.Kind.SECONDARY, v -> sheet.dismiss()),
                Ui.button(activity, "Şimdi güncelle", Ui.Kind.PRIMARY, v -> {
                    sheet.dismiss();
                    begin(activity, release);
                })));
        sheet.show();
    }

    private static void begin(Activity activity, Release release) {
        // Checked again here because begin is called straight from a click and then uses the
        // activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Without this per-app permission, the gate sheet sends the user to the system setting
        // before any download begins.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Sheet gate = new Sheet(activity, "Yükleme izni gerekli",
                    "Android, güncellemeyi kurabilmek için Talnora'e bir kez izin verilmesini ister.");
            gate.add(Ui.body(activity,
                    "Açılacak ayarda \"Bu kaynaktan izin ver\" seçeneğini açın, sonra geri dönüp Devam et'e dokunun."));
            // A single initially empty line shows both error messages; it is added below the
            // buttons.
            TextView settingsFallback = Ui.small(activity, "");
            gate.add(Ui.buttonRow(activity,
                    Ui.button(activity, "Ayarları aç", Ui.Kind.SECONDARY, v -> {
                        try {
                            // The package: URI opens this app's own entry. Starting the screen can
                            // throw on some devices, so the catch shows the manual settings path
                            // instead.
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            settingsFallback.setText("Ayarlar açılamadı. Ayarlar → Uygulamalar → Talnora → Bilinmeyen uygulamaları yükle yolunu kullanın.");
                        }
                    }),
                    Ui.button(activity, "Devam et", Ui.Kind.PRIMARY, v -> {
                        // Checked again on each tap because returning from settings gives no
                        // callback; only when the permission is granted does the gate close and
                        // the download start.
                        if (activity.getPackageManager().canRequestPackageInstalls()) {
                            gate.dismiss();
                            new Progress(activity, release).start();
                        } else {
                            settingsFallback.setText("İzin henüz verilmedi. Ayarları açıp izni verin.");
                        }
                    })));
            gate.add(settingsFallback);
            gate.show();
            return;
        }
        new Progress(activity, release).start();
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        // Formatter treats a negative byte as unsigned, so (byte) 0xAB prints as "ab", matching
        // the lowercase digest that verify keeps.
        for (byte b : value) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }

    private static void cleanDownloads(Context context) {
        // listFiles returns null when the folder does not exist. Otherwise every leftover from
        // earlier runs is removed, including an APK kept after an earlier install.
        File[] files = new File(context.getCacheDir(), "guncelleme").listFiles();
        if (files == null) return;
        for (File file : files) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Built only from a verified payload: version is display text, code is the number compared
     * with the installed version, and size and sha256 must match the downloaded bytes exactly.
     */
    static final class Release {
        final String version;
        final int code;
        final long size;
        final String sha256;

        Release(String version, int code, long size, String sha256) {
            this.version = version;
            this.code = code;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * One download-and-install attempt tied to a sheet. The views are changed only on the main
     * thread through posts while run works on a worker thread. cancelled and connection are
     * volatile because the main thread writes them and the worker reads them. The failure view
     * calls start again to retry with the same sheet.
     */
    private static final class Progress {
        private final Activity activity;
        private final Release release;
        private final Sheet sheet;
        private final LinearLayout area;
        private ProgressBar bar;
        private TextView status;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Progress(Activity activity, Release release) {
            this.activity = activity;
            this.release = release;
            this.sheet = new Sheet(activity, "Güncelleme indiriliyor",
                    "Talnora " + release.version + " • " + mb(release.size));
            this.area = Ui.vertical(activity);
            sheet.add(area);
            // Any dismissal, whether the cancel button, back or a tap outside, cancels the
            // download and disconnects the live connection so a blocked read fails.
            sheet.dialog.setOnDismissListener(dialog -> cancel());
        }

        void start() {
            // Cleared so a retry after a cancelled or failed attempt can run.
            cancelled = false;
            // Makes this attempt the target for installer results.
            current = new WeakReference<>(this);
            area.removeAllViews();
            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
            area.addView(bar, Ui.below(activity, Ui.S3));
            status = Ui.small(activity, "%0 • " + mb(0) + " / " + mb(release.size));
            area.addView(status, Ui.below(activity, Ui.S3));
            area.addView(Ui.buttonRow(activity,
                    Ui.button(activity, "İptal", Ui.Kind.SECONDARY, v -> sheet.dismiss())));
            // On a retry the sheet is already showing and is reused.
            if (!sheet.dialog.isShowing()) sheet.show();
            Thread worker = new Thread(this::run, "talnora-guncelleme-indir");
            worker.setDaemon(true);
            worker.start();
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        private void run() {
            // Same cache subfolder that cleanDownloads empties at the next startup check.
            File file = new File(new File(activity.getCacheDir(), "guncelleme"), FILE);
            try {
                download(file);
                // download returns normally when cancelled, and this check stops it before the
                // install.
                if (cancelled) return;
                main.post(() -> {
                    if (bar != null) bar.setIndeterminate(true);
                    if (status != null)
                        status.setText("Kurulum hazırlanıyor. Sistem onayı istendiğinde Güncelle'ye, bittiğinde Aç'a dokunun.");
                });
                install(file);
            } catch (Exception failure) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                // A cancelled attempt shows nothing because its sheet is already gone; the file is
                // deleted on every failure path regardless.
                if (!cancelled) {
                    // UpdateError messages are meant for the user; any other exception gets a
                    // generic connection message.
                    String message = failure instanceof UpdateError
                            ? failure.getMessage()
                            : "İndirme tamamlanamadı. İnternet bağlantınızı kontrol edin.";
                    fail(message);
                }
            }
        }

        private void download(File file) throws Exception {
            File parent = file.getParentFile();
            // isDirectory skips an existing folder; mkdirs returns false only when creation fails.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new UpdateError("Güncelleme dosyası kaydedilemedi.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection http = (HttpURLConnection) new URL(SERVER + DOWNLOAD_PATH).openConnection();
            // Published before the request so cancel on the main thread can disconnect it at any
            // point.
            connection = http;
            http.setConnectTimeout(TIMEOUT_MS);
            // The read timeout is longer for the large transfer; the connect timeout matches the
            // check.
            http.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            http.setUseCaches(false);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new UpdateError("Güncelleme dosyası sunucuda bulunamadı.");
                }
                try (InputStream input = http.getInputStream();
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int read;
                    int lastPercent = -1;
                    while ((read = input.read(buffer)) > 0) {
                        if (cancelled) return;
                        total += read;
                        // Checked before writing, so no more than the signed size ever reaches
                        // disk.
                        if (total > release.size) {
                            throw new UpdateError("İndirilen dosya beklenenden büyük; güncelleme durduruldu.");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Example: size 1000000 and total 250000 give 25. A post is made only when
                        // the whole percent changes, so there are at most 101 UI updates.
                        int percent = (int) (total * 100L / release.size);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            long copied = total;
                            main.post(() -> {
                                if (bar != null) bar.setProgress(percent);
                                if (status != null)
                                    status.setText("%" + percent + " • " + mb(copied) + " / " + mb(release.size));
                            });
                        }
                    }
                    if (cancelled) return;
                    // A short stream ends the loop normally, so truncation is caught here before
                    // the digest comparison.
                    if (total != release.size) {
                        throw new UpdateError("İndirme yarım kaldı. Tekrar deneyin.");
                    }
                    // The digest covers exactly the bytes written to the file and is compared with
                    // the signed lowercase hex.
                    if (!hex(digest.digest()).equals(release.sha256)) {
                        throw new UpdateError("İndirilen dosya doğrulanamadı; kurulmadı.");
                    }
                }
            } finally {
                http.disconnect();
                // Cleared so a later cancel has no connection to disconnect.
                connection = null;
            }
        }

        private void install(File file) throws Exception {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Limits the session to this app's own package name.
            params.setAppPackageName(activity.getPackageName());
            params.setSize(file.length());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // Oturum onaylanmadan önce tüm akışlar kapanmış olmalı.
                try (InputStream input = new FileInputStream(file);
                     OutputStream output = session.openWrite(FILE, 0, file.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    // fsync flushes the staged bytes to the session before the stream closes.
                    session.fsync(output);
                }
                Intent intent = new Intent(activity, InstallReceiver.class).setAction(ACTION_INSTALL);
                // From API 31 the flag must be explicit; the installer adds status extras to this
                // intent, so it has to be mutable.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE
                        : 0);
                // Using sessionId as the request code gives each session its own PendingIntent.
                PendingIntent result = PendingIntent.getBroadcast(activity, sessionId, intent, flags);
                // commit returns at once; the outcome arrives later at InstallReceiver, possibly
                // first as PENDING_USER_ACTION.
                session.commit(result.getIntentSender());
            } catch (IOException | RuntimeException failure) {
                // Abandoning frees the staged session. A failure in createSession, before this
                // try, reaches run as a plain exception and gets the generic message.
                installer.abandonSession(sessionId);
                throw new UpdateError("Kurulum başlatılamadı. Tekrar deneyin.");
            }
        }

        /**
         * Replaces the progress views with a failure view whose retry calls start on this same
         * object, and shows the sheet again if it was dismissed. Skipped if the activity has gone.
         */
        void fail(String reason) {
            main.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                area.removeAllViews();
                area.addView(Ui.failure(activity, reason, v -> start()));
                if (!sheet.dialog.isShowing()) sheet.show();
            });
        }
    }

    /**
     * Marks exceptions whose message is shown to the user as is.
     */
    private static final class UpdateError extends Exception {
        UpdateError(String message) {
            super(message);
        }
    }

    /**
     * Receives the status broadcasts from committed sessions; success needs no action, and the
     * other failures turn into messages for the current Progress.
     */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status is treated as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm == null) {
                    report("Kurulum onay ekranı açılamadı. Tekrar deneyin.");
                    return;
                }
                // NEW_TASK is needed because a receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception ignored) {
                    report("Kurulum onay ekranı açılamadı. Tekrar deneyin.");
                }
                return;
            }
            // Success needs no message.
            if (status == PackageInstaller.STATUS_SUCCESS) return;
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                report("Kurulum iptal edildi.");
            } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                    || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                report("Güncelleme bu kurulumla uyumsuz (farklı imza). Uygulamayı kaldırıp siteden yeniden yükleyin.");
            } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                report("Telefonda yeterli boş alan yok.");
            } else {
                report("Güncelleme kurulamadı. Tekrar deneyin.");
            }
        }

        /**
         * Sends the message to the latest Progress if it is still reachable; otherwise the message
         * is dropped.
         */
        private static void report(String message) {
            Progress progress = current.get();
            if (progress != null) progress.fail(message);
        }
    }
}
