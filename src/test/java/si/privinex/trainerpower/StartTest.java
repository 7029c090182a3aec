/*
 * Starts the app as Android would and checks the start-up order: the loading page goes into the
 * loader WebView, the engine's page into the page WebView, and the loader only learns the app is
 * ready once its own page has finished, from the page's appReady call or a fallback timer. Closing
 * from the loader stops the engine and finishes the activity, and a later start in the same
 * process brings both back.
 */
package si.privinex.trainerpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A plain GET of the whole body; it throws IOException when nothing listens on the port, which
     * the close test relies on.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void startShowsLoaderOverEnginePage() throws Exception {
        TestApp app = TestApp.start();
        assertEquals(MainActivity.LOADER, shadowOf(app.loader).getLastLoadDataWithBaseURL().data);
        String url = shadowOf(app.page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The engine's page calls appReady on the bridge, the signal the loader waits for.
        assertTrue(get(url).contains("TrainerPowerAndroid.appReady()"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void readyWaitsForLoaderPageAndGoneRemovesIt() throws Exception {
        TestApp app = TestApp.start();
        // The page is ready before the loader's own page has loaded: the call waits in the queue.
        app.bridge().appReady();
        assertNull(shadowOf(app.loader).getLastEvaluatedJavascript());
        shadowOf(app.loader).getWebViewClient().onPageFinished(app.loader, "about:blank");
        assertEquals("tp.ready()", shadowOf(app.loader).getLastEvaluatedJavascript());

        app.loaderBridge().gone();
        // Removal takes main-looper time, so a second is idled before the page is left as the
        // root's only child and the loader destroyed.
        TestApp.idle(1000);
        assertEquals(1, ((ViewGroup) app.page.getParent()).getChildCount());
        assertTrue(shadowOf(app.loader).wasDestroyCalled());
    }

    @Test public void withNoWordTheLoaderIsToldAnyway() throws Exception {
        TestApp app = TestApp.start();
        shadowOf(app.loader).getWebViewClient().onPageFinished(app.loader, "about:blank");
        // With no appReady, tp.ready() is still sent: not yet 9 seconds after the loader's page
        // finished, but by 10.
        TestApp.idle(9000);
        assertNull(shadowOf(app.loader).getLastEvaluatedJavascript());
        TestApp.idle(1000);
        assertEquals("tp.ready()", shadowOf(app.loader).getLastEvaluatedJavascript());
    }

    @Test public void closeStopsEngineAndFinishesTask() throws Exception {
        TestApp app = TestApp.start();
        String url = shadowOf(app.page).getLastLoadedUrl();
        app.loaderBridge().close();
        assertTrue(app.activity.isFinishing());
        try {
            get(url);
            fail("the engine still answers");
        } catch (IOException expected) {
        }
    }

    @Test public void startAfterCloseInTheSameProcessShowsTheAppAgain() throws Exception {
        TestApp first = TestApp.start();
        first.loaderBridge().close();
        first.controller.destroy();
        // The process lives on, and with it AppWindow's static state.
        TestApp again = new TestApp(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(MainActivity.LOADER, shadowOf(again.loader).getLastLoadDataWithBaseURL().data);
        assertTrue(get(shadowOf(again.page).getLastLoadedUrl()).contains("appReady()"));
        assertTrue(shadowOf(first.page).wasDestroyCalled());
    }
}
