/*
 * Checks InstalledBackend's static reports and its local queue of app states. Each report is sent
 * to PROFILE_URL with an op value and fields taken from the Ad, and failures map onto Error values
 * as in the other backend tests. The queue tests read SyncTable rows by app id, which shows which
 * status was kept and whether SyncService was started.
 */
package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import torvito.backend.model.Ad;
import torvito.core.Error;
import torvito.database.SyncTable;
import torvito.service.SyncService;

public class InstalledBackendTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tracking link carries sid=S9 in its query, and the report is expected to send that value
     * on as sid.
     */
    private static Ad ad(String appId) {
        Ad ad = new Ad();
        ad.ad_id = "77";
        ad.app_id = appId;
        ad.campaign_name = "Camp";
        ad.tracking_link = "http://track.example/?sid=S9&x=1";
        return ad;
    }

    private static SyncTable row(String appId) {
        // Finds the stored row by app_id; the last test checks that queuing one app several times
        // leaves exactly one row.
        return Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first();
    }

    @Test
    public void eachReportSendsItsOperation() throws Exception {
        // One success reply for each of the four reports below, taken in the same order.
        for (int i = 0; i < 4; i++) {
            reply("{\"success\":true}");
        }
        assertTrue(InstalledBackend.postNewInstall(ad("a"), 100).isSuccess());
        RecordedRequest request = request();
        assertTrue(request.getPath().startsWith(Link.PROFILE_URL));
        assertEquals("post_new_install_data", param(request, "op"));
        assertEquals("77", param(request, "aid"));
        assertEquals("S9", param(request, "sid"));
        assertEquals("Camp", param(request, "pt"));
        // The second argument of postNewInstall, 100 here, is sent as dt and the campaign name as
        // pt.
        assertEquals("100", param(request, "dt"));

        InstalledBackend.postSkipped(ad("a"), 1);
        assertEquals("skip_ad", param(request(), "op"));
        InstalledBackend.postOpenedApp(ad("a"), 1, true);
        request = request();
        assertEquals("open_ad", param(request, "op"));
        // The true flag of postOpenedApp is expected to travel as rtn=1.
        assertEquals("1", param(request, "rtn"));
        InstalledBackend.postUninstalled(ad("a"));
        assertEquals("delete_installed_ad", param(request(), "op"));
    }

    @Test
    public void reportErrors() {
        reply("{\"success\":false,\"message\":\"Already counted\"}");
        reply("{\"success\":false}");
        // Replies in call order: a message, which is returned as the error message; success false,
        // which is DATA; and HTTP 404, which is NETWORK.
        reply(404, "");

        assertEquals("Already counted", InstalledBackend.postNewInstall(ad("a"), 1).getErrorMessage());
        assertEquals(Error.DATA, InstalledBackend.postSkipped(ad("a"), 1).getError());
        assertEquals(Error.NETWORK, InstalledBackend.postOpened(ad("a"), 1).getError());
        goOffline();
        assertEquals(Error.OFFLINE, InstalledBackend.postUninstalled(ad("a")).getError());
    }

    @Test
    public void queuedStatesAreStoredAndSomeSentAtOnce() {
        // Queuing with status 4 stores the row but is expected not to start a service, while
        // status 3 below does.
        InstalledBackend.queueApp(app, ad("q.app"), 4);
        assertEquals(4, row("q.app").getStatus());
        assertEquals("77", row("q.app").getAdId());
        assertNull(shadowOf(app).getNextStartedService());

        InstalledBackend.queueAppById(app, "q.app", 3);
        assertEquals(3, row("q.app").getStatus());
        // The same row now holds 3 in place of 4, and SyncService has been started.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        InstalledBackend.updateStatus(ad("q.app"), 5);
        // After updateStatus has set 5, queuing 4 again leaves 5 in place and adds no second row.
        InstalledBackend.queueApp(app, ad("q.app"), 4);
        assertEquals(5, row("q.app").getStatus());
        assertEquals(1, Select.from(SyncTable.class).count());
    }
}
