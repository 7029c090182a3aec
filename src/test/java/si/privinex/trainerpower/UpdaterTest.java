/*
 * Drives the updater through the started app's bridge against an HTTP site on the loopback address
 * that each test serves, and checks each move of its phase among none, offer, downloading,
 * downloaded and installing. Updater.state() and the bridge's updateState give the phase as JSON,
 * and join waits for the updater's named threads before anything is read. The package installer's
 * answers are held by HeldSession and delivered by hand through answer, so each installer status
 * can be tried in turn. Kept APKs live under cache/update, and their presence is checked after
 * downloads, refusals and updates.
 */
package si.privinex.trainerpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The updater as the started app drives it, against a release site on 127.0.0.1 that the test
 * serves, in a debuggable build pointed at it through files/update-url.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.HeldSession.class)
public class UpdaterTest {

    private static final byte[] APK = new byte[100_000];
    static { Arrays.fill(APK, (byte) 7); }

    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer site;
    /**
     * The release file served at any path not ending in .apk; tests replace it between checks
     * while the server thread reads it, hence volatile.
     */
    private volatile String release;
    // While set, the site sends the first bytes of the APK and waits for it before the rest.
    private volatile CountDownLatch hold;

    @Before public void serve() throws Exception {
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", x -> {
            boolean apk = x.getRequestURI().getPath().endsWith(".apk");
            byte[] body = apk ? APK : release.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                if (apk && hold != null) {
                    // When held, the first 1000 bytes go out flushed so the updater reaches the
                    // downloading phase, then the rest follows once the latch opens or 10 seconds
                    // pass.
                    out.write(body, 0, 1000);
                    out.flush();
                    try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
                    out.write(body, 1000, body.length - 1000);
                } else out.write(body);
            }
        });
        site.start();
        Files.write(new File(context.getFilesDir(), "update-url.txt").toPath(),
            (address() + "latest.json\n").getBytes(StandardCharsets.UTF_8));
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Robolectric keeps this from one test to the next.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        // By default the site offers 1.1 with the true checksum of APK, which the tests treat as
        // newer than the running app.
        release = release("1.1", sha256(APK));
    }

    @After public void close() {
        site.stop(0);
    }

    private String address() {
        return "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    /**
     * Builds the release JSON: version, the APK address on this site named after the version, the
     * checksum and the APK's true size.
     */
    private String release(String version, String sha) {
        return "{\"version\":\"" + version + "\",\"apk\":\"" + address() + "TrainerPower-" + version
            + ".apk\",\"sha256\":\"" + sha + "\",\"size\":" + APK.length + "}";
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex, two digits per byte; x & 0xff turns the signed byte into 0 to 255 first.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    // Waits for the updater's threads of that name to end, then runs what they posted.
    private static void join(String... names) throws InterruptedException {
        // Threads already ended are simply not found, so join returns at once for them; the
        // 10-second cap keeps a stuck thread from hanging the test.
        for (String name : names)
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (name.equals(t.getName())) t.join(10_000);
        TestApp.idle(0);
    }

    private static JSONObject state() throws Exception {
        return new JSONObject(Updater.state());
    }

    private File kept(String version) {
        return new File(new File(context.getCacheDir(), "update"), "TrainerPower-" + version + ".apk");
    }

    private void allowInstalls() {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Robolectric's installer answers a commit at once, and with no status; Android's answers
     * later. This one holds the answer until the test gives it.
     */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        static IntentSender answer;

        /**
         * Storing the sender instead of answering leaves the install in its installing phase until
         * answer runs.
         */
        @Implementation protected void commit(IntentSender to) {
            answer = to;
        }
    }

    // Answers as Android's installer does: the status is filled into the app's PendingIntent.
    private void answer(int status, Intent ask) throws Exception {
        Intent i = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (ask != null) i.putExtra(Intent.EXTRA_INTENT, ask);
        // The extras are filled into the app's PendingIntent, and idle(0) lets the app's receiver
        // handle it.
        HeldSession.answer.sendIntent(context, 0, i, null, null);
        TestApp.idle(0);
    }

    @Test public void checkOffersOnlyANewerReleaseThatKeepsTheRules() throws Exception {
        // A 0.9 release is not offered by the check at start.
        release = release("0.9", sha256(APK));
        TestApp app = TestApp.start();
        join("update-check");
        assertEquals("none", state().getString("phase"));

        // The same release with the APK on another host is rejected, since the APK must sit on the
        // release file's site.
        release = release("1.1", sha256(APK)).replace(address(), "https://elsewhere.example/");
        app.bridge().updateCheck();
        join("update-check");
        assertEquals("none", state().getString("phase"));

        release = release("1.1", sha256(APK));
        app.bridge().updateCheck();
        join("update-check");
        JSONObject s = new JSONObject(app.bridge().updateState());
        assertEquals("offer", s.getString("phase"));
        assertEquals("1.1", s.getString("version"));
        assertEquals(APK.length, s.getLong("size"));
        // The offer is pushed to the page as well, by calling window.tpUpdate when the page
        // defines it.
        assertTrue(shadowOf(app.page).getLastEvaluatedJavascript().startsWith(
            "window.tpUpdate&&window.tpUpdate({\"phase\":\"offer\""));
    }

    @Test public void downloadWaitsForThePermissionThenKeepsTheCheckedApk() throws Exception {
        TestApp app = TestApp.start();
        join("update-check");
        // Until installs from this app are allowed, starting answers permission.
        assertEquals("permission", app.bridge().updateStart());
        allowInstalls();
        assertEquals("ok", app.bridge().updateStart());
        join("update-download");
        assertEquals("downloaded", state().getString("phase"));
        assertEquals(APK.length, state().getLong("done"));
        assertTrue(Arrays.equals(APK, Files.readAllBytes(kept("1.1").toPath())));
    }

    @Test public void aWrongChecksumOrACancelStopsTheDownload() throws Exception {
        // The offered checksum is that of another byte array, so the complete download fails its
        // check.
        release = release("1.1", sha256(new byte[] {1}));
        TestApp app = TestApp.start();
        join("update-check");
        allowInstalls();
        app.bridge().updateStart();
        join("update-download");
        // A damaged download returns to the offer with why damaged and leaves no file.
        assertEquals("offer", state().getString("phase"));
        assertEquals("damaged", state().getString("why"));
        assertFalse(kept("1.1").exists());

        hold = new CountDownLatch(1);
        app.bridge().updateStart();
        // The held site keeps the download in this phase until the latch opens.
        assertEquals("downloading", state().getString("phase"));
        app.bridge().updateCancel();
        hold.countDown();
        join("update-download");
        assertEquals("offer", state().getString("phase"));
        // A cancel is no failure: the offer comes back with no why, and the partial file is gone.
        assertTrue(state().isNull("why"));
        assertFalse(kept("1.1").exists());
    }

    private void keep() throws Exception {
        // The APK is written where the updater keeps it, so the updater finds it without
        // downloading.
        kept("1.1").getParentFile().mkdirs();
        Files.write(kept("1.1").toPath(), APK);
    }

    // The app started with the APK of the release already kept, and installs allowed.
    private TestApp keptAndAllowed() throws Exception {
        keep();
        TestApp app = TestApp.start();
        join("update-check");
        allowInstalls();
        return app;
    }

    // Installs the kept APK, from the offer or from downloaded; the installer's answer waits.
    private static void install(TestApp app) throws Exception {
        // updateStart comes first in either phase, then updateInstall starts the update-install
        // thread, which ends with the session committed and the answer held.
        app.bridge().updateStart();
        assertEquals("ok", app.bridge().updateInstall());
        join("update-install");
        assertEquals("installing", state().getString("phase"));
    }

    @Test public void installGoesThroughAPackageInstallerSession() throws Exception {
        TestApp app = keptAndAllowed();
        install(app);
        PackageInstaller pi = context.getPackageManager().getPackageInstaller();
        assertEquals(context.getPackageName(), pi.getAllSessions().get(0).getAppPackageName());
        Intent ask = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action hands the installer's own intent to the app, which starts it.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, ask);
        assertEquals(ask.getAction(), shadowOf(app.activity).getNextStartedActivity().getAction());
        // After 8 seconds with no final answer the phase is back to downloaded, where install can
        // be tried again as the next lines do.
        TestApp.idle(8_000);
        assertEquals("downloaded", state().getString("phase"));

        install(app);
        answer(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("none", state().getString("phase"));
    }

    @Test public void theInstallersRefusalsGoBackToTheOffer() throws Exception {
        TestApp app = keptAndAllowed();
        install(app);
        // An abort returns to the offer with no why.
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("offer", state().getString("phase"));
        assertTrue(state().isNull("why"));
        install(app);
        answer(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        // A storage failure gives why space but keeps the APK.
        assertEquals("space", state().getString("why"));
        assertTrue(kept("1.1").exists());
        install(app);
        answer(PackageInstaller.STATUS_FAILURE_INVALID, null);
        // An invalid package gives why refused and deletes the kept APK.
        assertEquals("refused", state().getString("why"));
        assertFalse(kept("1.1").exists());
    }

    @Test public void dismissHidesThisVersionAndAllowStartsTheDownloadOnReturn() throws Exception {
        TestApp app = TestApp.start();
        join("update-check");
        app.bridge().updateDismiss();
        assertTrue(state().getBoolean("dismissed"));

        app.bridge().updateAllow();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        // Allow opens the system page where this package may be let install apps.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:si.privinex.trainerpower"), settings.getData());
        allowInstalls();
        // Returning to the activity with installs allowed ends in the downloaded phase; both
        // update threads are awaited first.
        app.controller.pause().resume();
        join("update-download", "update-check");
        assertEquals("downloaded", state().getString("phase"));

        release = release("1.2", sha256(APK));
        app.bridge().updateCheck();
        join("update-check");
        assertEquals("1.2", state().getString("version"));
        // A newer version clears the dismissal, which belonged to 1.1 only.
        assertFalse(state().getBoolean("dismissed"));
    }

    @Test public void afterAnUpdateTheKeptApksGoAndTheUserIsTold() throws Exception {
        TestApp.start();
        join("update-check");
        // Kept after the start, so its removal below is the broadcast's doing.
        keep();
        shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.1";

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        TestApp.idle(0);
        assertFalse(kept("1.1").exists());
        Notification n = shadowOf(context.getSystemService(NotificationManager.class))
            .getAllNotifications().get(0);
        assertEquals("Updated to 1.1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.update_mark, n.getSmallIcon().getResId());
    }

    @Test public void versionsCompareFieldByField() {
        // Fields compare as numbers, so 10 beats 9, and 1.2 is not newer than 1.2.0.
        assertTrue(Updater.newer("1.10", "1.9"));
        assertFalse(Updater.newer("1.9", "1.10"));
        assertFalse(Updater.newer("1.2", "1.2.0"));
        // A suffixed field such as 3rc1 is not newer than plain 3, yet 3.0.1 is newer than it;
        // anything is newer than null.
        assertFalse(Updater.newer("3rc1", "3"));
        assertTrue(Updater.newer("3.0.1", "3rc1"));
        assertTrue(Updater.newer("1", null));
    }

    @Test public void aReleaseFileMustKeepEveryRule() throws Exception {
        String site = "https://updates.example/";
        String sha = sha256(APK);
        // The size 209715200 is 200 × 1024 × 1024 bytes, the largest accepted: one more byte, or
        // zero, fails.
        String ok = "{\"version\":\"2.10.3\",\"apk\":\"" + site + "a.apk\",\"sha256\":\"" + sha.toUpperCase()
            + "\",\"size\":209715200}";
        Updater.Latest l = Updater.Latest.parse(ok, site);
        assertNotNull(l);
        assertEquals(sha, l.sha256);
        // Five version fields and letters in a field are refused, as are an APK on another site
        // than the one given, a name not ending in .apk and a checksum one character short.
        assertNull(Updater.Latest.parse(ok.replace("2.10.3", "2.10.3.1.5"), site));
        assertNull(Updater.Latest.parse(ok.replace("2.10.3", "2.1a"), site));
        assertNull(Updater.Latest.parse(ok, "https://other.example/"));
        assertNull(Updater.Latest.parse(ok.replace("a.apk", "a.zip"), site));
        assertNull(Updater.Latest.parse(ok.replace(sha.toUpperCase(), sha.substring(1)), site));
        assertNull(Updater.Latest.parse(ok.replace("209715200", "209715201"), site));
        assertNull(Updater.Latest.parse(ok.replace("209715200", "0"), site));
        // A file missing the APK, checksum and size is refused too.
        assertNull(Updater.Latest.parse("{\"version\":\"1.1\"}", site));
    }
}
