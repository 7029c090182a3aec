package si.privinex.trainerpower;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The window that runs the app itself: a WebView on the local server, with a
 * loading screen over it until the page says it is ready.
 *
 * The page asks {@code window.pywebview.api} and {@code navigator.wakeLock}
 * for things the Android WebView does not have, so the app supplies them
 * through JavascriptInterface.
 */
public class AppWindow {

    private static final String TAG = "AppWindow";

    // Below this smallest screen width the device counts as a phone
    private static final int PHONE_MAX_DP = 600;
    // The smallest size, in CSS px, the page is laid out at; a smaller screen
    // shows it scaled down
    private static final int MIN_W = 900;
    private static final int MIN_H = 720;
    // The strip at the bottom-left edge kept from system gestures while the
    // page asks for it
    private static final int SLIDE_GUARD_W_DP = 48;
    private static final int SLIDE_GUARD_H_DP = 200;

    private static FrameLayout root;
    private static WebView view;

    // The page's ground colour, shown behind it while it loads
    private static final int GROUND = Color.rgb(16, 18, 22);

    // Set by the page: lay it out at the device width instead of scaling it
    private static boolean nativeWidth = false;

    // Set by the page while the edge strip must not go to the system's gestures
    private static boolean slideGuard = false;

    // Ease-out for the loading screen leaving and the page rising under it
    private static final Interpolator EASE_OUT = new PathInterpolator(0.16f, 1f, 0.3f, 1f);

    private static final Handler ui = new Handler(Looper.getMainLooper());

    // Set by load(): the page it asked for starts with an empty back stack
    private static boolean clearHistoryOnLoad = false;

    // Run in every app page: a stand-in for navigator.wakeLock, and
    // pywebview's save_png answered by the Bridge
    private static final String SHIM =
        "(function(){"
        + "if(window.__tpAndroid)return;window.__tpAndroid=true;"
        + "var b=window.TrainerPowerAndroid;"
        + "var lock={request:function(type){var s={type:'screen',released:false,"
        + "release:function(){s.released=true;return Promise.resolve();},"
        + "addEventListener:function(){},removeEventListener:function(){}};"
        + "return Promise.resolve(s);}};"
        + "try{Object.defineProperty(navigator,'wakeLock',{value:lock,configurable:true});}"
        + "catch(e){}"
        + "window.pywebview=window.pywebview||{};"
        + "window.pywebview.api=window.pywebview.api||{};"
        + "window.pywebview.api.save_png=function(name,b64){"
        + "try{return Promise.resolve(JSON.parse(b.savePng(name,b64)));}"
        + "catch(e){return Promise.resolve({ok:false,error:String(e)});}};"
        + "})();";

    /**
     * The loading screen, shown over the page until it is ready. Calls made
     * before its own page has finished loading are queued and run then.
     */
    private static WebView loader;
    private static boolean loaderOpen = false;
    private static final List<String> loaderCalls = new ArrayList<>();

    public static void showLoader(final Activity a, final String html) {
        a.runOnUiThread(new Runnable() { public void run() {
            ensure(a);
            // Stops a timeout left from an earlier load from sending tp.ready() to this new
            // loading page. load() starts the timer again.
            ui.removeCallbacks(readyAnyway);
            if (loader == null) {
                // Built once and reused
                loader = buildLoader(a);
                root.addView(loader, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // A new loading page starts with an empty queue. Calls meant for the previous page are
            // dropped, not replayed into this one.
            loaderOpen = false;
            loaderCalls.clear();
            loader.animate().cancel();
            loader.setAlpha(1f);
            loader.bringToFront();
            loader.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            loader.requestFocus();
        }});
    }

    public static void callLoader(final Activity a, final String js) {
        a.runOnUiThread(new Runnable() { public void run() { sayToLoader(js); }});
    }

    private static void sayToLoader(String js) {
        if(loader == null) return;
        if(loaderOpen) loader.evaluateJavascript(js, null);
        else loaderCalls.add(js);
    }

    /**
     * Load the app's page under the loading screen. If the page does not say
     * it is ready within READY_TIMEOUT_MS, the loader is told it is anyway.
     */
    public static void load(final Activity a, final String url) {
        a.runOnUiThread(new Runnable() { public void run() {
            ensure(a);
            if(view == null) {
                view = build(a);
                // Below the loading screen, which keeps the focus while it is up
                root.addView(view, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // While a loader is up it keeps the focus. dropLoader() moves it to the page.
                if(loader == null) view.requestFocus();
            }
            // Only the first app page to finish after this call consumes the flag. Pages off the
            // loopback return early in onPageFinished and leave it set.
            clearHistoryOnLoad = true;
            view.loadUrl(url);
            // Each load restarts the full READY_TIMEOUT_MS wait.
            ui.removeCallbacks(readyAnyway);
            ui.postDelayed(readyAnyway, READY_TIMEOUT_MS);
        }});
    }

    private static final long READY_TIMEOUT_MS = 10000;

    private static final Runnable readyAnyway = new Runnable() {
        public void run() {
            Log.w(TAG, "no word from the page in time - leaving the loading screen");
            sayToLoader("tp.ready()");
        }
    };

    /**
     * Fade the loading screen out and destroy it, while the page rises a
     * little into place.
     */
    private static void dropLoader(final Activity a) {
        final WebView l = loader;
        if(l == null) return;
        // Cleared before the fade starts. From then on sayToLoader() drops calls, and showLoader()
        // builds a fresh loader.
        loader = null;
        loaderOpen = false;
        loaderCalls.clear();
        ui.removeCallbacks(readyAnyway);
        final WebView v = view;
        if(v != null) {
            // For example, at density 3 the page starts 36 px low and slides up over 220 ms.
            v.setTranslationY(12f * a.getResources().getDisplayMetrics().density);
            v.animate().translationY(0f).setDuration(220)
                .setInterpolator(EASE_OUT).start();
            v.requestFocus();
        }
        l.animate().alpha(0f).setDuration(220).setInterpolator(EASE_OUT)
            .withEndAction(new Runnable() { public void run() {
                // Removed and destroyed only once the fade has ended, so the loader stays visible
                // while it fades.
                root.removeView(l);
                l.destroy();
            }}).start();
    }

    /**
     * Ask the user for the given runtime permissions.
     */
    public static void askPermissions(final Activity a, final String[] perms) {
        a.runOnUiThread(new Runnable() { public void run() {
            a.requestPermissions(perms, 1);
        }});
    }

    /**
     * Run a line of JS in the page, if the page showing is the app's own.
     */
    static void tellPage(final String js) {
        // Posted to the main looper, so tellPage can be called from any thread.
        ui.post(new Runnable() { public void run() {
            String url = (view == null) ? null : view.getUrl();
            // JS goes only to a loopback page, never to a page from elsewhere.
            if(url != null && isApp(Uri.parse(url))) view.evaluateJavascript(js, null);
        }});
    }

    static boolean isApp(Uri u) {
        String h = u.getHost();
        // Any port counts. https, other hosts and other schemes are not the app.
        return "http".equals(u.getScheme()) && ("127.0.0.1".equals(h) || "localhost".equals(h));
    }

    private static void ensure(Activity a) {
        // Built once for each activity. Later calls keep the same content view and window flag. A
        // new activity in the same process gets a new root, page and loader: the old ones belong to
        // the activity that is gone.
        if(root != null && root.getContext() == a) return;
        if(view != null) view.destroy();
        if(loader != null) loader.destroy();
        view = loader = null;
        root = new FrameLayout(a);
        a.setContentView(root);
        a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The loading screen's WebView: no file access, no navigation, and a
     * bridge that can only take the loader away or close the app.
     */
    private static WebView buildLoader(final Activity a) {
        WebView w = new WebView(a);
        // Transparent, so the page's ground colour shows through while the loader fades.
        w.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        w.addJavascriptInterface(new LoaderBridge(a), "TrainerPowerLoader");
        w.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Only the current loader runs the queued calls
                if(v != loader) return;
                loaderOpen = true;
                for(String js : loaderCalls) v.evaluateJavascript(js, null);
                loaderCalls.clear();
            }
            // The loader follows no links
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Every navigation the loader's page tries is refused.
                return true;
            }
        });
        w.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent e) {
                if(code != KeyEvent.KEYCODE_BACK) return false;
                // Back on the loading screen only sends the app to the background. The loader has
                // no history to go back in.
                if(e.getAction() == KeyEvent.ACTION_UP) a.moveTaskToBack(true);
                return true;
            }
        });
        return w;
    }

    /**
     * The script that sets the page's viewport: scaled down so the page has
     * at least MIN_W x MIN_H CSS px (never scaled up), or the device width
     * when the page asked for it. It also sets --phone-unscale to the
     * inverse of the scale. Null while the view has no size.
     */
    static String fitScript(WebView v) {
        float density = v.getResources().getDisplayMetrics().density;
        float dp = v.getWidth() / density;
        // The view has no size before its first layout. Returning null here makes fit() skip until
        // the layout listener calls it again.
        if(v.getWidth() == 0 || v.getHeight() == 0 || density <= 0) return null;
        // For example, 1200 x 1600 px at density 2 is 600 x 800 dp. That gives k = min(1, 600/900,
        // 800/720) = 0.6667 and vw = 900, so the page sees 900 CSS px scaled down. --phone-unscale
        // is then 1.5000.
        float k = Math.min(1f, Math.min(dp / MIN_W,
            (v.getHeight() / density) / MIN_H));
        int vw = Math.round(dp / k);
        String c = nativeWidth
            ? "width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=no"
            : String.format(Locale.ROOT,
                "width=%d, initial-scale=%.4f, minimum-scale=%.4f, maximum-scale=%.4f, user-scalable=no",
                vw, k, k, k);
        // Locale.ROOT keeps a dot as the decimal mark. A comma from some locales would break the
        // viewport content and the CSS value.
        String u = String.format(Locale.ROOT, "%.4f", nativeWidth ? 1f : 1f / k);
        return "(function(c,u){var m=document.querySelector('meta[name=viewport]');"
            + "if(!m){m=document.createElement('meta');m.name='viewport';"
            + "document.head.appendChild(m);}m.setAttribute('content',c);"
            + "document.documentElement.style.setProperty('--phone-unscale',u);})("
            + "'" + c + "','" + u + "');";
    }

    private static void fit(WebView v) {
        String now = v.getUrl();
        String js = fitScript(v);
        if(js == null || now == null || !isApp(Uri.parse(now))) return;
        v.evaluateJavascript(js, null);
        guardSlide(v);
    }

    /**
     * Keep the bottom-left strip from the system's gestures while slideGuard
     * is set, and give it back when it is not.
     */
    private static void guardSlide(WebView v) {
        float d = v.getResources().getDisplayMetrics().density;
        int h = v.getHeight();
        // Rect in view pixels. For example, density 2 and height 1600 px give (0, 1200, 96, 1600).
        List<Rect> r = slideGuard
            ? Collections.singletonList(new Rect(0, h - Math.round(SLIDE_GUARD_H_DP * d),
              Math.round(SLIDE_GUARD_W_DP * d), h))
            : Collections.<Rect>emptyList();
        // An empty list hands the strip back to the system.
        v.setSystemGestureExclusionRects(r);
    }

    private static WebView build(final Activity a) {
        final WebView v = new WebView(a);
        v.setBackgroundColor(GROUND);
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        // The viewport is set by fitScript()
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        // Refit whenever the view's size changes
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View vv, int l, int t, int r, int b,
                                       int ol, int ot, int oright, int ob) {
                // A layout pass that only moves the view, without resizing it, needs no refit.
                if(r - l == oright - ol && b - t == ob - ot) return;
                fit(v);
            }
        });

        // The name must match window.TrainerPowerAndroid, which SHIM reads.
        v.addJavascriptInterface(new Bridge(a), "TrainerPowerAndroid");
        Updater.attach(a);

        v.setWebChromeClient(new WebChromeClient());

        v.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                Uri u = r.getUrl();
                // False lets the WebView load the loopback page itself.
                if(isApp(u)) return false;
                // Anything that isn't the loopback goes to another app
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch(Exception e) { Log.w(TAG, "nothing can open " + u, e); }
                // True stops the WebView from loading anything else. If no app can open the link,
                // it is only logged.
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each page sets these for itself
                nativeWidth = false;
                slideGuard = false;
            }

            @Override public void onPageFinished(WebView view, String url) {
                if(url == null || !isApp(Uri.parse(url))) return;
                if(clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
                fit(view);
                view.evaluateJavascript(SHIM, null);
            }
        });

        v.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View vv, int code, KeyEvent e) {
                if(code != KeyEvent.KEYCODE_BACK) return false;
                // Acting only on ACTION_UP makes one press act once. Returning true for
                // ACTION_DOWN as well keeps the WebView from handling back itself.
                if(e.getAction() == KeyEvent.ACTION_UP) back(a, v);
                return true;
            }
        });
        return v;
    }

    /**
     * Back: the page's tpBack() gets it first. "handled" ends it there,
     * "leave" sends the app to the background, anything else goes back in
     * the history, or to the background when there is none.
     */
    private static void back(final Activity a, final WebView v) {
        // The answer arrives later on the UI thread. The key listener has already returned true,
        // so the WebView never does its own back step.
        v.evaluateJavascript("window.tpBack?window.tpBack():null", new ValueCallback<String>() {
            public void onReceiveValue(String answer) {
                // evaluateJavascript hands back the result JSON-encoded, so a string arrives in
                // double quotes. A missing tpBack() comes back as null, and so does anything the
                // page returns that is neither "handled" nor "leave"; both go back in the history.
                if("\"handled\"".equals(answer)) return;
                if("\"leave\"".equals(answer) || !v.canGoBack()) {
                    a.moveTaskToBack(true);
                } else v.goBack();
            }
        });
    }

    /**
     * What the loading screen may ask for, and nothing else.
     */
    static class LoaderBridge {
        private final Activity activity;
        LoaderBridge(Activity a) { activity = a; }

        // Take the loading screen away
        @JavascriptInterface public void gone() {
            activity.runOnUiThread(new Runnable() { public void run() {
                dropLoader(activity);
            }});
        }

        // Stop the service and close the app
        @JavascriptInterface public void close() {
            activity.runOnUiThread(new Runnable() { public void run() {
                // The service is stopped before the task is removed.
                ServiceEngine.stop(activity);
                activity.finishAndRemoveTask();
            }});
        }
    }

    /**
     * What the app's page may ask the phone for: saving pictures to the
     * gallery, opening Strava, sharing files, and the updater.
     */
    static class Bridge {
        private static final String FOLDER = Environment.DIRECTORY_PICTURES + "/TrainerPower";
        private static final String FILES = ".files";
        private final Activity activity;
        Bridge(Activity a) { activity = a; }

        // The page is ready: tell the loading screen
        @JavascriptInterface public void appReady() {
            // JavascriptInterface methods run on the WebView's bridge thread. Work on views and
            // the loader is moved to the UI thread.
            activity.runOnUiThread(new Runnable() { public void run() {
                // The page answered in time, so the timeout must not send a second tp.ready().
                ui.removeCallbacks(readyAnyway);
                sayToLoader("tp.ready()");
            }});
        }

        @JavascriptInterface public boolean isPhone() {
            // For example, 411 dp counts as a phone, and 600 dp does not.
            return activity.getResources().getConfiguration().smallestScreenWidthDp < PHONE_MAX_DP;
        }

        @JavascriptInterface public void setNativeWidth(final boolean on) {
            activity.runOnUiThread(new Runnable() { public void run() {
                nativeWidth = on;
                if(view != null) fit(view);
            }});
        }

        @JavascriptInterface public void setSlideGuard(final boolean on) {
            activity.runOnUiThread(new Runnable() { public void run() {
                slideGuard = on;
                if(view != null) guardSlide(view);
            }});
        }

        /**
         * Save a base64 PNG to the gallery. Returns {@code {"ok": true,
         * "path": ...}} or {@code {"ok": false, "error": ...}}.
         */
        @JavascriptInterface public String savePng(String name, String b64) {
            JSONObject r = new JSONObject();
            try {
                name = pngName(name);
                toGallery(name, b64);
                r.put("ok", true);
                // The reported path is the gallery folder plus the name asked for. It is not a
                // file-system path.
                r.put("path", FOLDER + "/" + name);
            } catch(Exception e) {
                failed(r, "Could not save the image: " + e.getMessage());
            }
            return r.toString();
        }

        /**
         * Save the picture to the gallery, then open the activity with the
         * given id for editing in the Strava app.
         */
        @JavascriptInterface public String openInStrava(String name, String b64, String id) {
            JSONObject r = new JSONObject();
            try {
                if(id == null || !id.matches("[0-9]+"))
                    throw new IOException("that is not a Strava activity");
                // The picture is saved first. If Strava is missing, it stays in the gallery even
                // though ok is false.
                toGallery(pngName(name), b64);
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("strava://activities/" + id + "/edit"))
                        .setPackage("com.strava"));
                r.put("ok", true);
            } catch(ActivityNotFoundException e) {
                failed(r, "The Strava app is not on this phone.");
            } catch(Exception e) {
                failed(r, "Could not open Strava: " + e.getMessage());
            }
            return r.toString();
        }

        /**
         * Share a file through the system's share sheet. Only files the
         * FileProvider maps can be shared.
         */
        @JavascriptInterface public String shareFile(String path, String mime) {
            JSONObject r = new JSONObject();
            try {
                File f = new File(path);
                // Only an existing regular file goes on. Directories and missing paths fail here.
                if(!f.isFile()) throw new IOException("the file is not there");
                Uri u = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + FILES, f);
                Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData carries the read grant to the chosen target
                intent.setClipData(ClipData.newRawUri(f.getName(), u));
                activity.startActivity(Intent.createChooser(
                    intent, f.getName()));
                r.put("ok", true);
            } catch(IllegalArgumentException e) {
                // Outside what the provider maps
                failed(r, "That file cannot be shared.");
            } catch(Exception e) {
                failed(r, "Could not share the file: " + e.getMessage());
            }
            return r.toString();
        }

        /**
         * These update calls run directly on the bridge thread. Only updateAllow is moved to the
         * UI thread.
         */
        @JavascriptInterface public String updateState() {
            return Updater.state();
        }

        @JavascriptInterface public void updateCheck() {
            Updater.check();
        }

        @JavascriptInterface public String updateStart() {
            return Updater.start();
        }

        @JavascriptInterface public String updateInstall() {
            return Updater.install();
        }

        @JavascriptInterface public void updateCancel() {
            Updater.cancel();
        }

        @JavascriptInterface public void updateDismiss() {
            Updater.dismiss();
        }

        @JavascriptInterface public void updateAllow() {
            activity.runOnUiThread(new Runnable() { public void run() {
                Updater.allow(activity);
            }});
        }

        private String pngName(String name) {
            // Drops any directory part, so "a/b/ride" becomes "ride", which then becomes
            // "ride.png". A null or empty name gets the default.
            name = (name == null || name.isEmpty()) ? "trainerpower.png" : new File(name).getName();
            // An existing ".PNG" ending is kept as it is. No second suffix is added.
            return name.toLowerCase().endsWith(".png") ? name : name + ".png";
        }

        private void toGallery(String name, String b64) throws IOException {
            // Bad base64 throws IllegalArgumentException, which the callers turn into an ok:false
            // answer.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, FOLDER);
            ContentResolver cr = activity.getContentResolver();
            Uri u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if(u == null) throw new IOException("the gallery did not take the file");
            OutputStream out = cr.openOutputStream(u);
            try { out.write(bytes); } finally { out.close(); }
        }

        /**
         * The error comes from put(). With a boolean and a string it does not throw, so it is
         * dropped.
         */
        private void failed(JSONObject r, String why) {
            try {
                r.put("ok", false);
                r.put("error", why);
            } catch(Exception e) {}
        }
    }
}
