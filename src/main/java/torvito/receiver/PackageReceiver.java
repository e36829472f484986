package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.backend.InstalledBackend;

/**
 * Queues an app the sync table knows as installed (3) when its package is added, and as
 * uninstalled (7) when it is removed. App registers it when it starts.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InstalledBackend.queueAppById(context, intent.getData().getSchemeSpecificPart(),
                Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? 3 : 7);
    }
}
