package torvito.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import torvito.view.LockscreenView;

/**
 * While it runs, turning the screen off puts the lock screen over everything. Started with
 * "is_start_service" true; an intent with false stops it.
 */
public class LockscreenService extends Service {

    private LockscreenView lockscreenView;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                showLockscreen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed comes with a null intent and keeps running
        if (intent != null && !intent.getBooleanExtra("is_start_service", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        if (lockscreenView != null) {
            lockscreenView.hide();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // A new view each time, so it follows the security type chosen since, and only one is shown
    private void showLockscreen() {
        if (lockscreenView != null && lockscreenView.getParent() != null) {
            return;
        }
        lockscreenView = new LockscreenView(this);
        lockscreenView.show();
    }
}
