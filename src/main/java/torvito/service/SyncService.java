package torvito.service;

import android.app.IntentService;
import android.content.Intent;

import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

/**
 * Reports the queued sync rows to the server, one after another, then stops. A row is queued when
 * its timestamp is set (InstalledBackend.queueRow sets it) and its status is one of clicked (2),
 * installed (3), opened (5) and uninstalled (7). A reported row gets timestamp 0, and an install
 * moves it to pending (4); a row that fails stays queued for the next run.
 */
public class SyncService extends IntentService {

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<SyncTable> rows = Select.from(SyncTable.class).whereOr(
                Condition.prop("status").eq(2),
                Condition.prop("status").eq(3),
                Condition.prop("status").eq(5),
                Condition.prop("status").eq(7)
        ).list();

        for (SyncTable row : rows) {
            if (row.getTimestamp() == 0) {
                continue;
            }

            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            int status = row.getStatus();
            Result result = null;

            switch (status) {
                case 2:
                    // A clicked app counts as installed once it is on the device.
                    if (Utils.isAppInstalled(ad.app_id)) {
                        result = InstalledBackend.postNewInstall(ad, row.getTimestamp());
                    }
                    break;
                case 3:
                    result = InstalledBackend.postNewInstall(ad, row.getTimestamp());
                    break;
                case 5:
                    result = InstalledBackend.postOpened(ad, row.getTimestamp());
                    break;
                case 7:
                    result = InstalledBackend.postUninstalled(ad);
                    break;
            }

            if (result == null) {
                continue;
            }

            Logger.debug("SyncService appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(status)
                    + ", success=" + result.isSuccess());

            if (result.isSuccess()) {
                if (status == 2 || status == 3) {
                    row.setStatus(4);
                }
                row.setTimestamp(0);
                row.save();
            }
        }
    }
}
