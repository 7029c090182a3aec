/*
 * Sorts incoming broadcasts: install-status intents are passed to Updater.installStatus, and a
 * package-replaced broadcast posts a notification naming the installed version when
 * Updater.replaced agrees. Any other action is ignored.
 */
package si.privinex.trainerpower;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Handles the install status reported back by the package installer and tells the
// user once the app has been replaced by an update.
public class UpdateReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "updates";
    /**
     * Intents carrying this action are routed to Updater.installStatus rather than to the
     * notification path.
     */
    static final String INSTALL_STATUS = "si.privinex.trainerpower.INSTALL_STATUS";
    /**
     * Fixed notification id, so a later update notification replaces an earlier one instead of
     * stacking.
     */
    private static final int UPDATED = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (INSTALL_STATUS.equals(action)) {
            Updater.installStatus(context, intent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && Updater.replaced(context)) {
            say(context);
        }
    }

    private static void say(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            // Creating the channel on every call is harmless, since Android keeps an existing
            // channel's settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Updates", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // Builds without the update mark drawable fall back to the app's own icon.
            int mark = context.getResources()
                    .getIdentifier("update_mark", "drawable", context.getPackageName());
            // FLAG_IMMUTABLE is required for pending intents on newer Android, and
            // FLAG_UPDATE_CURRENT refreshes any earlier pending intent with request code 0.
            manager.notify(UPDATED, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(mark != 0 ? mark :
                            context.getApplicationInfo().icon)
                    .setContentTitle("Updated to " + name)
                    .setContentText("Tap to open.")
                    .setContentIntent(PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .build());
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so onReceive always returns normally.
            Log.w("Updater", "could not say the update is done", e);
        }
    }
}
