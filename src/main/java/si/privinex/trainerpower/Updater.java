/*
 * Keeps the app up to date outside any store. A background look fetches a small JSON release file,
 * checks its version, link, checksum and size, and compares the version with the installed one to
 * derive a phase. The phase moves from none to offer, downloading, downloaded and installing, and
 * back to offer with a reason when a step stops; every change is pushed to the page as JSON. All
 * shared state lives in static fields guarded by the class lock, while network, disk and installer
 * work runs on separate threads that take the lock only to read or set state. attach must run
 * first, because nearly every step needs the context it stores.
 */
package si.privinex.trainerpower;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The full APK update: looks on the site for a newer release, downloads and checks the APK, and
 * hands it to Android's {@link PackageInstaller}. The page is told the state through
 * {@link #push()}.
 */
final class Updater {

    private static final String TAG = "Updater";

    /**
     * The release file on the site. A debuggable build may instead name a loopback address in
     * {@link #TEST_FILE}.
     */
    private static final String LATEST = "https://updates.example/download/latest.json";
    /**
     * Only a line starting with this loopback prefix is taken as a test URL; anything else in the
     * test file is ignored and the site is used.
     */
    private static final String TEST_PREFIX = "http://127.0.0.1:";

    /**
     * Read from the app's files directory, and only when the build is debuggable; see testUrl.
     */
    private static final String TEST_FILE = "update-url.txt";
    /** The one apk prefix a release from the site may name. */
    private static final String SITE = "https://updates.example/";
    /** The largest APK a release file may announce. */
    private static final long MAX_BYTES = 200L << 20;
    /** At most one look at the site in this time. */
    private static final long EVERY_MS = 20 * 3600_000L;
    /** How long Android's install question may stay unanswered while we are in front. */
    private static final long UNANSWERED_MS = 8_000;

    // Free space kept on top of room for the APK twice.
    private static final long SPARE_BYTES = 32L << 20;

    /** Least time between two progress reports to the page. */
    private static final long PROGRESS_MS = 250;


    /**
     * Name of the private preferences file that holds all the keys below; replaced opens it from
     * its own context, so it works before attach.
     */
    private static final String PREFS = "updates";
    // The last release file accepted, as received.
    private static final String P_LATEST = "latest";
    /**
     * Wall-clock time in milliseconds of the last look that counted; a missing value reads as 0,
     * so the very first look always goes ahead.
     */
    private static final String P_CHECKED = "checked";
    /**
     * The version for which the user was sent to allow installs. When we come back with the
     * permission, the download starts by itself.
     */
    private static final String P_WANTED = "wanted";
    /** The version that last ran, so {@link #replaced(Context)} can tell it was updated. */
    private static final String P_RAN = "ran";
    /** The version whose offer the user last dismissed. */
    private static final String P_DISMISSED = "dismissed";

    /**
     * Sent as the User-Agent header on every request made through open.
     */
    private static final String AGENT = "TrainerPower";

    /**
     * No instances: all state is static and shared across the process.
     */
    private Updater() {}

    /**
     * Takes the application context, restores the last release found and watches our activities
     * coming to the front and leaving it.
     */
    static void attach(Activity a) {
        // The lock guards every static field; attach may run again for each activity, so every
        // step below repeats harmlessly.
        synchronized (Updater.class) {
            app = a.getApplicationContext();
            String v = installedVersion();
            // Records the running version, writing only when it differs from the stored one.
            if (!v.equals(prefs().getString(P_RAN, null))) prefs().edit().putString(P_RAN, v).apply();
            // The release is restored from preferences only once per process; later attaches keep
            // the one in memory, which a check may have replaced.
            if (latest == null) {
                String raw = prefs().getString(P_LATEST, null);
                // The stored text is parsed again against today's prefix, so a release saved under
                // a test URL gives null once that URL is gone.
                latest = raw == null ? null : Latest.parse(raw, apkPrefix());
                settle();
            }
            // The flag stays set for the process, so the callbacks are registered only once and
            // each resume is seen once.
            if (watching) return;
            watching = true;
        }
        a.getApplication().registerActivityLifecycleCallbacks(new Lifecycle() {
            public void onActivityResumed(Activity a) { resumed(); }
            // Pausing clears front, so waitFor leaves the phase alone while Android's own question
            // or another app covers ours.
            public void onActivityPaused(Activity a) { synchronized (Updater.class) { front = false; } }
        });
    }

    // Coming back to the front: after Android's question, or from the settings page that allows installs.
    private static void resumed() {
        boolean fetch;
        synchronized (Updater.class) {
            front = true;
            // Back in front while installing after the question was shown: waitFor gives the page
            // its buttons back after UNANSWERED_MS if nothing happened meanwhile.
            if (asked && "installing".equals(phase)) waitFor();
            // A download starts by itself only when a release is known, the permission is now
            // granted, and the user asked for this exact version in allow.
            fetch = latest != null && canInstall() && latest.version.equals(prefs().getString(P_WANTED, null));
            if (fetch) {
                // The wish is used up at once, so a later resume does not start a second download.
                prefs().edit().remove(P_WANTED).apply();
                // Only an offer is downloaded; a file already there is shown again.
                if (!"offer".equals(phase)) {
                    if ("downloaded".equals(phase)) push();
                    fetch = false;
                }
            }
        }
        // Started outside the lock; download takes the lock itself and starts its own thread.
        if (fetch) download();
        // Every resume also looks for a release, which check limits to one look per EVERY_MS.
        check();
    }

    // The state as JSON for the page.
    static synchronized String state() {
        // Only phase is always sent; the other keys appear only while a release is known and the
        // phase is not none, so the page must treat them as optional.
        JSONObject o = new JSONObject();
        try {
            o.put("phase", phase);
            if (app != null && latest != null && !"none".equals(phase)) {
                o.put("version", latest.version);
                o.put("size", latest.size);
                o.put("done", done);
                // JSONObject.NULL keeps the key present with a JSON null rather than leaving it
                // out.
                o.put("why", why == null ? JSONObject.NULL : why);
                // True only for the very version the user dismissed, so a newer release shows the
                // offer again.
                o.put("dismissed", latest.version.equals(prefs().getString(P_DISMISSED, null)));
            }
        } catch (Exception e) {
        }
        return o.toString();
    }

    /**
     * Looks for a release file in the background, at most once every {@link #EVERY_MS}; a test URL
     * is always looked at.
     */
    static void check() {
        String test;
        synchronized (Updater.class) {
            // At most one look runs at a time; the thread clears checking when it ends.
            if (app == null || checking) return;
            test = testUrl();
            // Example: a counted look 19 hours ago is under 20 hours, so we return; at 21 hours we
            // look again. A test URL skips this limit.
            if (test == null && System.currentTimeMillis() - prefs().getLong(P_CHECKED, 0) < EVERY_MS) return;
            if (test == null) test = LATEST;
            checking = true;
        }
        final String url = test;
        new Thread(new Runnable() {
            public void run() {
                Latest found = null;
                // whether an answer came that should count as one.
                boolean counted = true;
                boolean fetch;
                try {
                    // parse gives null for a file that fails any rule; that is logged but still
                    // counts as an answer.
                    found = Latest.parse(fetch(url), apkPrefix());
                    if (found == null) Log.w(TAG, "the release file is not one of ours");
                } catch (Exception e) {
                    // Without a connection the look does not count, so the next one is not held up.
                    counted = !isNet(e);
                    Log.i(TAG, "no release file from the site: " + e);
                }
                synchronized (Updater.class) {
                    checking = false;
                    if (counted) prefs().edit().putLong(P_CHECKED, System.currentTimeMillis()).apply();
                    if (found == null) return;
                    // Saved even when unchanged, so attach in a later process restores it.
                    prefs().edit().putString(P_LATEST, found.raw).apply();
                    // Compared by raw text, so any change in the file, not only in the version,
                    // replaces the release.
                    if (latest == null || !latest.raw.equals(found.raw)) {
                        latest = found;
                        // A running download or install keeps its phase; download compares the
                        // release again when it ends, and the installer's answer sets the phase.
                        if (!"downloading".equals(phase) && !"installing".equals(phase)) {
                            why = null;
                            settle();
                        }
                    }
                    // The user allowed installs for this version and is waiting for it.
                    fetch = "offer".equals(phase) && canInstall() && found.version.equals(prefs().getString(P_WANTED, null));
                    if (fetch) prefs().edit().remove(P_WANTED).apply();
                }
                // Pushed even when nothing changed, so the page always gets a fresh state after a
                // look.
                push();
                if (fetch) download();
            }
        }, "update-check").start();
    }

    /** The user wants the offered version: downloads it unless it is already kept. */
    static String start() {
        synchronized (Updater.class) {
            // Returns ok for anything the page need not act on; only permission tells the page to
            // send the user to allow.
            if (latest == null || "none".equals(phase)) return "ok";
            if (!canInstall()) return "permission";
            if (!"offer".equals(phase)) return "ok";
            // A file of the announced size is taken as kept and skips the download; install checks
            // its SHA-256 before use.
            if (kept(latest)) { phase = "downloaded"; why = null; done = latest.size; push(); return "ok"; }
        }
        download();
        return "ok";
    }

    /**
     * Hands the kept APK to the installer on a separate thread after checking it; the page sees
     * installing at once. Returns permission when installs are not allowed, else ok.
     */
    static String install() {
        final Latest target;
        final File file;
        synchronized (Updater.class) {
            if (!"downloaded".equals(phase)) return "ok";
            if (!canInstall()) return "permission";
            target = latest;
            file = apkFile(target);
            // Setting installing under the lock makes download return early and a second install
            // do nothing while this one runs.
            phase = "installing";
            why = null;
            asked = false;
        }
        push();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The file is gone: download it again.
                    if (!file.isFile()) {
                        // The phase is set to offer first because download refuses to start while
                        // installing.
                        synchronized (Updater.class) { phase = "offer"; }
                        download();
                        return;
                    }
                    // Size and SHA-256 are checked again before every install, not only after the
                    // download.
                    if (!verified(file, target)) {
                        // The damaged file is deleted, so the next start downloads it anew instead
                        // of finding it kept.
                        file.delete();
                        stopped("damaged", false);
                        return;
                    }
                    commit(file);
                } catch (Exception e) {
                    Log.w(TAG, "Android did not take the update", e);
                    // A full disk is told apart by the message; any other failure reads as
                    // refused.
                    stopped(isSpace(e) ? "space" : "refused", false);
                }
            }
        }, "update-install").start();
        return "ok";
    }

    static synchronized void cancel() {
        // Only a running download can be cancelled; stopped and the next download clear the flag
        // again.
        if (!"downloading".equals(phase)) return;
        cancelled = true; // the download stops at its next block.
    }

    /** Hides the offer of this version only; a newer one is offered again. */
    static void dismiss() {
        // Stored per version, so the offer stays hidden only until a different version arrives;
        // replaced forgets it.
        synchronized (Updater.class) { if (latest != null) prefs().edit().putString(P_DISMISSED, latest.version).apply(); }
        push();
    }

    // Sends the user to the settings page that allows this app to install packages.
    static void allow(Activity a) {
        // Remembering the version lets resumed or check start its download once the user returns
        // with the permission.
        synchronized (Updater.class) { if (latest != null) prefs().edit().putString(P_WANTED, latest.version).apply(); }
        try {
            // The package URI opens the page for this app only.
            a.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            Log.w(TAG, "no settings page for installing updates", e);
        }
    }

    /**
     * Handles the installer's result as passed on by UpdateReceiver; a missing status reads as a
     * failure.
     */
    static void installStatus(Context ctx, Intent result) {
        int st = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants to ask the user first.
            Intent ask = askOf(result);
            if (ask != null) {
                // NEW_TASK is needed because ctx need not be an activity.
                ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(ask);
                } catch (Exception e) {
                    Log.w(TAG, "Android's question could not be shown", e);
                    stopped(null, false);
                    return;
                }
                // asked marks the question as shown, and waitFor restores the buttons if it goes
                // unanswered while we are in front.
                synchronized (Updater.class) { asked = true; waitFor(); }
            } else stopped(null, false);
        } else if (st == PackageInstaller.STATUS_SUCCESS) {
            // On success there is nothing left to offer, and asked is cleared.
            synchronized (Updater.class) { phase = "none"; asked = false; }
            push();
        } else {
            Log.i(TAG, "install ended with " + st + ": " + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // An abort, as when the user declines, returns to the offer with no reason shown.
            if (st == PackageInstaller.STATUS_FAILURE_ABORTED) stopped(null, false);
            else if (st == PackageInstaller.STATUS_FAILURE_STORAGE) stopped("space", false);
            // An invalid APK is not kept.
            else stopped("refused", st == PackageInstaller.STATUS_FAILURE_INVALID);
        }
    }

    /**
     * The typed getParcelableExtra exists from API 33; older versions use the untyped form.
     */
    private static Intent askOf(Intent result) {
        return Build.VERSION.SDK_INT >= 33 ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : result.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * After the app was replaced: deletes the downloaded APKs and forgets the dismissed and wanted
     * versions. Tells whether the installed version differs from the one that last ran.
     */
    static boolean replaced(Context ctx) {
        // Uses the given context rather than app, so it can run before attach.
        File[] left = new File(ctx.getCacheDir(), "update").listFiles();
        // listFiles gives null when the directory is missing, which leaves nothing to delete.
        if (left != null) for (File f : left) f.delete();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().remove(P_DISMISSED).remove(P_WANTED).apply();
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // String.valueOf turns a null versionName into a plain string, so the comparison
            // cannot throw.
            return !String.valueOf(v).equals(p.getString(P_RAN, null));
        } catch (Exception e) {
            // A version that cannot be read is reported as changed.
            return true;
        }
    }

    /**
     * Downloads the current release on a separate thread unless one is already downloading or
     * installing; on success the phase becomes downloaded, otherwise stopped sets a reason.
     */
    private static void download() {
        final Latest target;
        final File file;
        final File part;
        synchronized (Updater.class) {
            if (latest == null || "downloading".equals(phase) || "installing".equals(phase)) return;
            target = latest;
            file = apkFile(target);
            // Bytes go to a .part file and are renamed only once size and checksum match, so kept
            // never finds a half file under the final name.
            part = new File(file.getPath() + ".part");
            File dir = file.getParentFile();
            dir.mkdirs();
            // Room for the download and the installer's copy of it.
            if (dir.getUsableSpace() < target.size * 2 + SPARE_BYTES) {
                phase = "offer"; why = "space"; done = 0; push();
                return;
            }
            // done restarts at 0 and any earlier cancel is forgotten.
            phase = "downloading"; why = null; done = 0; cancelled = false;
        }
        push();
        new Thread(new Runnable() {
            public void run() {
                try {
                    get(target, part);
                    if (!part.renameTo(file)) throw new IOException("could not keep the download");
                    synchronized (Updater.class) {
                        // A newer release turned up meanwhile.
                        if (latest == null || !latest.raw.equals(target.raw)) {
                            why = null;
                            settle();
                        } else {
                            phase = "downloaded"; done = target.size;
                        }
                    }
                    push();
                } catch (Cancelled c) {
                    part.delete();
                    stopped(null, false);
                } catch (Damaged d) {
                    Log.w(TAG, "the download does not match its checksum");
                    part.delete();
                    stopped("damaged", false);
                } catch (Exception e) {
                    Log.i(TAG, "the download stopped: " + e);
                    part.delete();
                    // Cancelled and Damaged are caught above; here a full disk is tested first,
                    // then an I/O failure without HTTP status is net, and the rest is failed.
                    stopped(isSpace(e) ? "space" : isNet(e) ? "net" : "failed", false);
                }
            }
        }, "update-download").start();
    }

    /**
     * Streams the APK into part while hashing it, reporting progress at most every PROGRESS_MS;
     * Cancelled and Damaged are IOExceptions, so download's catch order tells them apart.
     */
    private static void get(Latest target, File part) throws Exception {
        HttpURLConnection c = open(target.apk);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            long total = 0;
            // reported starts at 0, so the first block is always reported.
            long reported = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    // The flag is read once per block of up to 64 KiB, so a cancel takes effect at
                    // the next read.
                    if (cancelled) throw new Cancelled();
                    total += n;
                    // More than was announced.
                    if (total > target.size) throw new Damaged();
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_MS) {
                        synchronized (Updater.class) { done = total; }
                        push();
                        reported = now;
                    }
                }
            }
            // Fewer bytes than announced, as when the stream ends early, also count as damaged.
            if (total != target.size || !target.sha256.equals(hex(md.digest()))) throw new Damaged();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Writes the APK into an installer session for this package and commits it; the result comes
     * to {@link UpdateReceiver}.
     */
    private static void commit(File apk) throws Exception {
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(apk.length());
        // From API 31 the session asks to install without a confirmation; when Android still needs
        // one, it answers with pending user action, which installStatus handles.
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // fsync makes sure the bytes reach the disk before the session is committed.
                s.fsync(out);
            }
            Intent i = new Intent(app, UpdateReceiver.class).setAction(UpdateReceiver.INSTALL_STATUS);
            // From API 31 the PendingIntent must be mutable so the installer can add its status
            // extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id as request code gives each session its own PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(app, id, i, flags);
            s.commit(pending.getIntentSender());
        } catch (Exception e) {
            // A failed write or commit abandons the session so it does not linger, then rethrows
            // for install to report.
            pi.abandonSession(id);
            throw e;
        }
    }

    /** Back to the offer, with the reason shown to the user; {@code gone} also deletes the APK. */
    private static void stopped(String kind, boolean gone) {
        synchronized (Updater.class) {
            if (latest != null && gone) apkFile(latest).delete();
            // Without a release there is nothing to offer, so the phase becomes none.
            phase = latest == null ? "none" : "offer";
            why = kind;
            done = 0;
            // cancelled and asked are reset so the next attempt starts fresh.
            cancelled = false;
            asked = false;
        }
        push();
    }

    /**
     * When Android's question goes unanswered while we are in front, the page gets its buttons
     * back after {@link #UNANSWERED_MS}.
     */
    private static void waitFor() {
        // Runs on the main thread after the delay; the checks below drop it if the user answered,
        // left, or the phase moved on meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                synchronized (Updater.class) {
                    if (!front || !asked || !"installing".equals(phase) || latest == null) return;
                    Log.i(TAG, "no answer to Android's question");
                    asked = false;
                    why = null;
                    // Back to downloaded if the file is still kept in full, otherwise to offer.
                    phase = kept(latest) ? "downloaded" : "offer";
                    done = "downloaded".equals(phase) ? latest.size : 0;
                }
                push();
            }
        }, UNANSWERED_MS);
    }

    /** Derives the phase from the newest release and the file kept for it. */
    private static void settle() {
        // Called with the lock held. Example: release 1.4 against installed 1.3.9 is newer; with a
        // kept file of the announced size the phase is downloaded, else offer. An equal or older
        // version gives none.
        phase = latest != null && app != null && newer(latest.version, installedVersion()) ? (kept(latest) ? "downloaded" : "offer") : "none";
        done = "downloaded".equals(phase) ? latest.size : 0;
    }

    private static boolean kept(Latest l) {
        File file = apkFile(l);
        // Only the size is checked here; install checks the SHA-256.
        return file.isFile() && file.length() == l.size;
    }

    private static String installedVersion() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // An unreadable version counts as 0, so any release with a field above zero is newer.
            return "0";
        }
    }

    /** Compares dotted versions numerically, field by field. */
    static boolean newer(String found, String installed) {
        // Example: 1.10 against 1.9 compares 10 with 9 and is newer; 1.2 against 1.2.0 pads the
        // shorter with 0 and gives false.
        String[] f = found.split("\\.");
        String[] have = (installed == null ? "0" : installed).split("\\.");
        for (int i = 0; i < Math.max(f.length, have.length); i++) {
            int a = i < f.length ? number(f[i]) : 0, b = i < have.length ? number(have[i]) : 0;
            if (a != b) return a > b;
        }
        // Equal in every field is not newer.
        return false;
    }

    private static int number(String part) {
        // Keeps only the leading digits of a field: 3rc1 gives 3, while an empty field, one
        // starting with a non-digit, or one too large for an int gives 0.
        try { return Integer.parseInt(part.replaceAll("[^0-9].*$", "")); } catch (NumberFormatException e) { return 0; }
    }

    /** Whether the user has let this app install packages. */
    private static boolean canInstall() {
        return app != null && app.getPackageManager().canRequestPackageInstalls();
    }

    private static File apkFile(Latest l) {
        // One file per version in the cache's update directory, which replaced empties.
        return new File(new File(app.getCacheDir(), "update"), "TrainerPower-" + l.version + ".apk");
    }

    private static boolean verified(File file, Latest l) {
        // A wrong size fails before any hashing.
        if (!file.isFile() || file.length() != l.size) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return l.sha256.equals(hex(md.digest()));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        // b & 0xff gives the unsigned value, so each byte becomes exactly two lowercase digits,
        // matching the lowercased sha256 from parse.
        for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 30 seconds for each read before the call throws.
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", AGENT);
        return c;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
        // The message starts with HTTP, which isNet relies on to tell status errors from network
        // errors.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
        StringBuilder s = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            // A release file is small; reading stops once 16 KiB are in.
            for (int n; (n = r.read(buf)) > 0 && s.length() < 16384; ) s.append(buf, 0, n);
        }
        return s.toString();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Only in a debuggable build: the first line of {@link #TEST_FILE}, if it points to the
     * loopback address.
     */
    private static String testUrl() {
        // A release build never reads the test file.
        if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null;
        File f = new File(app.getFilesDir(), TEST_FILE);
        if (!f.isFile()) return null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String l = r.readLine();
            String line = l == null ? "" : l.trim();
            // Only the first line is read, trimmed; an empty file gives an empty line and so null.
            return line.startsWith(TEST_PREFIX) ? line : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * What an APK link has to start with: the site, or with a test URL its address and port up to
     * the first slash.
     */
    private static String apkPrefix() {
        // testUrl needs app, so before attach the site prefix applies.
        String test = app == null ? null : testUrl();
        if (test == null) return SITE;
        // Example: a test URL made of the prefix, a port and a path keeps everything up to and
        // including the slash after the port; with no such slash, one is added.
        int slash = test.indexOf('/', TEST_PREFIX.length());
        return slash < 0 ? test + "/" : test.substring(0, slash + 1);
    }

    private static boolean isSpace(Exception e) {
        String m = String.valueOf(e.getMessage());
        // Matches the wording of disk-full errors, since no dedicated exception type is checked.
        return m.contains("ENOSPC") || m.contains("No space");
    }

    /** An I/O failure that is not an HTTP status answer. */
    private static boolean isNet(Exception e) {
        // Relies on the HTTP status errors thrown by fetch and get starting with HTTP.
        return e instanceof IOException && !String.valueOf(e.getMessage()).startsWith("HTTP");
    }

    private static SharedPreferences prefs() {
        // Needs app, so callers run only after attach.
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sends the state to the page. */
    private static void push() {
        // The script calls window.tpUpdate only if the page defined it, so a push before the page
        // is ready does nothing.
        AppWindow.tellPage("window.tpUpdate&&window.tpUpdate(" + state() + ")");
    }


    /**
     * The application context from attach; null until then, which check, state and canInstall test
     * for.
     */
    private static Context app;
    private static volatile boolean cancelled; // read by the download thread without the lock.

    /** Android's install question has been shown. */
    private static boolean asked;
    /**
     * Set once the callbacks are registered, so attach never registers them twice.
     */
    private static boolean watching;
    /**
     * The release in effect, replaced by check when the file changes; null when none is known.
     */
    private static Latest latest;
    /** One of our activities is in front. */
    private static boolean front;
    /**
     * True while a look runs, so check never starts a second thread.
     */
    private static boolean checking;
    /**
     * Bytes downloaded so far for the page's progress; equals the size when downloaded and 0 in
     * the other phases.
     */
    private static long done;

    /** Why the last attempt stopped, or null. */
    private static String why;

    // "none", "offer", "downloading", "downloaded" or "installing".
    private static String phase = "none";

    /**
     * A release file that passed the checks: a plain version, an APK link under the allowed
     * prefix, a SHA-256 and a size within {@link #MAX_BYTES}.
     */
    static final class Latest {
        final String version;
        final String apk;
        final String sha256;
        final long size;
        /** The release file as received. */
        final String raw;

        Latest(String version, String apk, String sha256, long size, String raw) {
            this.version = version;
            this.apk = apk;
            this.sha256 = sha256;
            this.size = size;
            this.raw = raw;
        }

        /**
         * Gives null, never an exception, for bad JSON, missing keys, wrong types or any failed
         * rule.
         */
        static Latest parse(String json, String prefix) {
            try {
                JSONObject o = new JSONObject(json);
                String version = o.getString("version");
                String apk = o.getString("apk");
                // Lowercased so a checksum in capitals still matches the output of hex.
                String sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
                long size = o.getLong("size");
                // A version has one to four fields of one to four digits, such as 2.10.3; the link
                // must start with the prefix and end in .apk; the size runs from 1 byte to
                // MAX_BYTES.
                if (!version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){0,3}") || !apk.startsWith(prefix)
                        || !apk.endsWith(".apk") || !sha256.matches("[0-9a-f]{64}")
                        || size <= 0 || size > MAX_BYTES) return null;
                return new Latest(version, apk, sha256, size, json);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * An IOException, so get can throw it through its signature; download catches it before the
     * general case.
     */
    private static final class Cancelled extends IOException {}

    private static final class Damaged extends IOException {}

    /**
     * Empty defaults so the anonymous callback in attach overrides only resume and pause.
     */
    private abstract static class Lifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
