package si.privinex.trainerpower;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from MainActivity, each time with the static state of a new
 * process: Robolectric keeps the classes of the app loaded from one test to the next.
 */
final class TestApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView page;
    final WebView loader;

    TestApp(ActivityController<MainActivity> c) {
        controller = c;
        MainActivity a = activity = c.get();
        FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        page = (WebView) root.getChildAt(0);
        loader = (WebView) root.getChildAt(1);
    }

    static TestApp start() throws Exception {
        ServiceEngine.stop(null);
        fresh(AppWindow.class);
        fresh(Updater.class);
        // No test looks on the release site: its look counts as just done. A test URL still works.
        RuntimeEnvironment.getApplication().getSharedPreferences("updates", Context.MODE_PRIVATE)
            .edit().putLong("checked", System.currentTimeMillis()).commit();
        TestApp app = new TestApp(Robolectric.buildActivity(MainActivity.class).setup());
        // The permission asked at the start is not what the tests look for.
        shadowOf(app.activity).getNextStartedActivity();
        return app;
    }

    private static void fresh(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (Modifier.isFinal(f.getModifiers())) {
                if (f.get(null) instanceof List) ((List<?>) f.get(null)).clear();
            } else if (f.getType() == boolean.class) f.set(null, false);
            else if (f.getType() == long.class) f.set(null, 0L);
            else f.set(null, f.getName().equals("phase") ? "none" : null);
        }
    }

    AppWindow.Bridge bridge() {
        return (AppWindow.Bridge) shadowOf(page).getJavascriptInterface("TrainerPowerAndroid");
    }

    AppWindow.LoaderBridge loaderBridge() {
        return (AppWindow.LoaderBridge) shadowOf(loader).getJavascriptInterface("TrainerPowerLoader");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
