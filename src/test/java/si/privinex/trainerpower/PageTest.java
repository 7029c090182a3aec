/*
 * Checks, in a started app, how the page WebView is sized on phones and tablets, how back presses,
 * links and the edge gesture strip behave, and how pictures and files leave the app through the
 * page's bridge. Each test starts with TestApp.start and then works only through the bridge
 * object, the WebViewClient and key listener the app set on the page, and Robolectric's shadows of
 * the activity, WebView and content resolver. Where Robolectric's WebView lacks behaviour, the
 * helpers call the app's listeners themselves.
 */
package si.privinex.trainerpower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Eight fixed bytes used as picture content; the tests only compare them after the round trip
     * through the bridge.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final String B64 = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Robolectric's WebView takes no size from layout(): the frame is set as Android's WebView sets
    // it, and the layout listeners are called as layout() calls them.
    private static void size(TestApp app, int w, int h) {
        app.page.setRight(w);
        app.page.setBottom(h);
        for (View.OnLayoutChangeListener l : shadowOf(app.page).getOnLayoutChangeListeners())
            l.onLayoutChange(app.page, 0, 0, w, h, 0, 0, 0, 0);
    }

    private static String lastScript(TestApp app) {
        return shadowOf(app.page).getLastEvaluatedJavascript();
    }

    @Test public void phoneIsScaledToTheLeastSizeOrTheDeviceWidth() throws Exception {
        TestApp app = TestApp.start();
        assertTrue(app.bridge().isPhone());
        // At 411 wide the page is laid out 900 wide: 411/900 rounds to the 0.4567 scale and
        // 900/411 to the 2.1898 passed beside it.
        size(app, 411, 800);
        assertTrue(lastScript(app), lastScript(app).contains(
            "'width=900, initial-scale=0.4567, minimum-scale=0.4567, maximum-scale=0.4567, user-scalable=no','2.1898'"));
        // With native width asked, the viewport uses the device width at scale 1 and the second
        // value becomes 1.0000.
        app.bridge().setNativeWidth(true);
        assertTrue(lastScript(app), lastScript(app).contains("'width=device-width, initial-scale=1,"));
        assertTrue(lastScript(app), lastScript(app).contains("'1.0000')"));
    }

    @Config(qualifiers = "w1280dp-h800dp")
    @Test public void tabletKeepsItsWidthUnscaled() throws Exception {
        TestApp app = TestApp.start();
        // Under these qualifiers the bridge reports no phone, and the viewport keeps the page's
        // 1280 at scale 1.0000.
        assertFalse(app.bridge().isPhone());
        size(app, 1280, 800);
        assertTrue(lastScript(app), lastScript(app).contains("'width=1280, initial-scale=1.0000,"));
    }

    @Test public void slideGuardKeepsTheBottomLeftStripWhileAsked() throws Exception {
        TestApp app = TestApp.start();
        size(app, 411, 800);
        // On the 800-high page the excluded rect is the left 48 pixels of the lowest 200, where
        // system edge gestures then leave swipes to the page.
        app.bridge().setSlideGuard(true);
        assertEquals(Collections.singletonList(new Rect(0, 600, 48, 800)),
            app.page.getSystemGestureExclusionRects());
        app.bridge().setSlideGuard(false);
        assertTrue(app.page.getSystemGestureExclusionRects().isEmpty());
    }

    // Android's WebView hands key events to View.dispatchKeyEvent and so to the key listener;
    // Robolectric's drops them, so the listener is called as that would call it.
    private static void back(TestApp app, String answer) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(app.page);
        Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
        key.setAccessible(true);
        View.OnKeyListener l = (View.OnKeyListener) key.get(listeners);
        // Both the down and the up event must be reported consumed, so the system never handles
        // back on its own.
        assertTrue(l.onKey(app.page, KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(l.onKey(app.page, KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The page is asked first, through window.tpBack, and the value it returns decides what
        // the app does.
        assertEquals("window.tpBack?window.tpBack():null", lastScript(app));
        // evaluateJavascript returns results JSON-encoded, so a string answer arrives in quotes
        // and the null of a page without tpBack as null.
        shadowOf(app.page).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test public void backAsksThePageFirst() throws Exception {
        TestApp app = TestApp.start();
        shadowOf(app.page).setCanGoBack(true);
        back(app, "\"handled\"");
        assertEquals(0, shadowOf(app.page).getGoBackInvocations());
        // With null and history left, the WebView goes back once and the task stays in front; with
        // no history, the task is moved back.
        back(app, "null");
        assertEquals(1, shadowOf(app.page).getGoBackInvocations());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        shadowOf(app.page).setCanGoBack(false);
        back(app, "null");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());

        // A fresh app, since the task has already moved back; leave sends the task back even
        // though history remains.
        app = TestApp.start();
        shadowOf(app.page).setCanGoBack(true);
        back(app, "\"leave\"");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        assertEquals(0, shadowOf(app.page).getGoBackInvocations());
    }

    @Test public void loopbackLinksStayAndOthersGoToAnotherApp() throws Exception {
        TestApp app = TestApp.start();
        WebViewClient client = shadowOf(app.page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(app.page, request("http://localhost:8080/ride")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Loopback links return false so the WebView loads them itself; any other link is taken
        // from it and sent to the system as a VIEW intent for the same address.
        assertTrue(client.shouldOverrideUrlLoading(app.page, request("https://example.org/help")));
        Intent out = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/help", out.getDataString());

        client.onPageFinished(app.page, "https://example.org/help");
        assertNull(lastScript(app));
        // Only the finished load of the engine's own address clears the history and injects the
        // script naming window.pywebview.api.save_png.
        client.onPageFinished(app.page, shadowOf(app.page).getLastLoadedUrl());
        assertTrue(shadowOf(app.page).wasClearHistoryCalled());
        assertTrue(lastScript(app).contains("window.pywebview.api.save_png"));
    }

    @Test public void savePngPutsThePictureInTheGallery() throws Exception {
        TestApp app = TestApp.start();
        ShadowContentResolver cr = shadowOf(app.activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream for the row uri the first insert is expected
        // to return, so the written bytes land here.
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        // Directory parts of the name are dropped and .png added: a/b/ride is saved as ride.png,
        // and the returned path matches the MediaStore relative path.
        JSONObject r = new JSONObject(app.bridge().savePng("a/b/ride", B64));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("Pictures/TrainerPower/ride.png", r.getString("path"));
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("ride.png", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/TrainerPower", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(PNG, written.toByteArray());

        // A lone character is not whole Base64, so decoding fails and the error comes back as JSON
        // instead of an exception.
        r = new JSONObject(app.bridge().savePng("ride", "A"));
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").startsWith("Could not save the image"));
    }

    @Test public void stravaOpensTheActivityAfterSaving() throws Exception {
        TestApp app = TestApp.start();
        // The picture is saved first, one insert, then the activity's edit page opens in the app
        // named by explicit package.
        JSONObject r = new JSONObject(app.bridge().openInStrava("ride", B64, "123"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(1, shadowOf(app.activity.getContentResolver()).getInsertStatements().size());
        Intent out = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("strava://activities/123/edit", out.getDataString());
        assertEquals("com.strava", out.getPackage());

        r = new JSONObject(app.bridge().openInStrava("ride", B64, "12; rm"));
        assertFalse(r.getBoolean("ok"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // With checkActivities on, starting an activity no installed app handles throws, which the
        // bridge reports as the app being absent.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        r = new JSONObject(app.bridge().openInStrava("ride", B64, "123"));
        assertEquals("The Strava app is not on this phone.", r.getString("error"));
    }

    @Test public void shareFileGoesOutThroughTheFileProvider() throws Exception {
        TestApp app = TestApp.start();
        File ride = new File(app.activity.getFilesDir(), "ride.fit");
        Files.write(ride.toPath(), PNG);
        JSONObject r = new JSONObject(app.bridge().shareFile(ride.getPath(), "application/octet-stream"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A file under the files directory goes out as a content uri of the app's FileProvider
        // authority, readable by the receiver through the grant flag.
        assertEquals(Uri.parse("content://si.privinex.trainerpower.files/files/ride.fit"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The same name under the cache directory lies outside what may be shared, and is refused
        // by its location.
        File outside = new File(app.activity.getCacheDir(), "ride.fit");
        Files.write(outside.toPath(), PNG);
        r = new JSONObject(app.bridge().shareFile(outside.getPath(), "application/octet-stream"));
        assertEquals("That file cannot be shared.", r.getString("error"));
        r = new JSONObject(app.bridge().shareFile(ride.getPath() + ".gone", "application/octet-stream"));
        // A missing file fails too; the chooser was already taken above, so the null shows neither
        // refusal started an activity.
        assertFalse(r.getBoolean("ok"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
