package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.backend.AdBackend;
import torvito.backend.ProfileBackend;

/**
 * The daily installed-apps alarm: drops the cached list of installed apps, so the next offers
 * request reads it again, and sends the apps on the device to the server.
 */
public class InstalledAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AdBackend.clearInstalledAppsCache(context);

        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ProfileBackend(context.getApplicationContext()).syncInstalledApps();
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }
}
