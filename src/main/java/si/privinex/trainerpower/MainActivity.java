package si.privinex.trainerpower;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * The launcher: the loading screen, the engine, and the engine's page under the loading screen.
 */
public class MainActivity extends Activity {

    // The loading screen's page. AppWindow calls tp.ready() once the app's page is ready.
    static final String LOADER = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
        + "<body style=\"margin:0;height:100vh;display:flex;flex-direction:column;"
        + "align-items:center;justify-content:center;background:#101216;color:#f0f0f0;"
        + "font-family:sans-serif\">"
        + "<h1>TrainerPower</h1><p>Starting&hellip;</p>"
        + "<button onclick=\"TrainerPowerLoader.close()\">Close</button>"
        + "<script>var tp={ready:function(){TrainerPowerLoader.gone();}};</script>"
        + "</body></html>";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppWindow.showLoader(this, LOADER);
        AppWindow.load(this, ServiceEngine.start(this));
        // UpdateReceiver tells the user after an update through a notification.
        if(Build.VERSION.SDK_INT >= 33)
            AppWindow.askPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS });
    }
}
