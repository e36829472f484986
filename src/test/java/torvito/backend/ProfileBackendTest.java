/*
 * Checks ProfileBackend, built with the application and 3. A successful profile is cached and
 * marks the member signed in; an unsuccessful one is returned but not stored. Updates send their
 * values under short keys. History splits pending entries into Ad and Referrer items and records
 * app states in SyncTable. The last tests map server messages and failures onto Error values and
 * check that the installed-app list is sent in Base64.
 */
package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.core.Error;
import torvito.core.Result;
import torvito.database.SyncTable;

public class ProfileBackendTest extends ServerTestBase {

    private final ProfileBackend backend = new ProfileBackend(RuntimeEnvironment.getApplication(), 3);

    /**
     * Reads the SyncTable status stored for an app id after a history fetch.
     */
    private static int status(String appId) {
        return Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first().getStatus();
    }

    @Test
    public void fetchedProfileIsStoredAndSignsIn() throws Exception {
        reply("{\"success\":true,\"profile\":{\"uid\":9,\"coin\":\"1,200\",\"stats\":{\"click\":\"3\"}}}");
        Result result = backend.fetchProfile(null);

        // coin is kept as the string "1,200", comma included.
        assertEquals("1,200", ((ProfileResponse) result.getData()).profile.coin);
        assertTrue(ProfileBackend.isLoggedIn());
        ProfileResponse cached = ProfileBackend.getCachedProfile();
        assertEquals(9, cached.profile.uid);
        assertEquals("3", cached.profile.stats.click);
        RecordedRequest request = request();
        assertEquals("gui", param(request, "op"));

        // Clearing the cached profile ends the signed-in state.
        ProfileBackend.clearProfile();
        assertFalse(ProfileBackend.isLoggedIn());
    }

    @Test
    public void unsuccessfulProfileIsReturnedButNotStored() {
        reply("{\"success\":false,\"message\":\"Account closed\"}");
        Result result = backend.fetchProfile(new Bundle());

        // A reply that was read makes the Result succeed even with success false; only the stored
        // profile, and with it the signed-in state, is left untouched.
        assertTrue(result.isSuccess());
        assertEquals("Account closed", ((ProfileResponse) result.getData()).getMessage());
        assertFalse(ProfileBackend.isLoggedIn());
    }

    @Test
    public void updatesSendTheirValues() throws Exception {
        reply("{\"success\":true}");
        reply("{\"success\":false}");
        Bundle info = new Bundle();
        info.putInt("member_id", 9);
        info.putString("phone", "0123");

        // member_id is expected as uid and phone as ctno.
        assertTrue(backend.updateInfo(info).isSuccess());
        RecordedRequest request = request();
        assertEquals("uui", param(request, "op"));
        assertEquals("9", param(request, "uid"));
        assertEquals("0123", param(request, "ctno"));

        // With success false, updateCoin gives DATA, yet the amount and the name have still been
        // sent, as ulc and fnt.
        assertEquals(Error.DATA, backend.updateCoin(50, "Spin").getError());
        request = request();
        assertEquals("ude", param(request, "op"));
        assertEquals("50", param(request, "ulc"));
        assertEquals("Spin", param(request, "fnt"));
    }

    @Test
    public void historySortsItemsAndRecordsAppStates() throws Exception {
        // pending is an object keyed "0", "2" and "3", and completed lists b.done again; the test
        // expects two pending items, so the pending b.done entry is not among them.
        reply("{\"success\":true,"
                + "\"pending\":{\"0\":{\"app_id\":\"a.pending\",\"retention\":true},\"2\":{\"r_name\":\"Bob\",\"coins\":5},"
                + "\"3\":{\"app_id\":\"b.done\"}},"
                + "\"completed\":[{\"app_id\":\"b.done\",\"coins\":20}]}");
        Result result = backend.fetchHistory();

        HistoryResponse history = (HistoryResponse) result.getData();
        assertEquals(2, history.pending.length);
        assertEquals("a.pending", ((Ad) history.pending[0]).app_id);
        assertEquals("Bob", ((Referrer) history.pending[1]).r_name);
        assertEquals(20, ((Ad) history.completed[0]).coins);
        // a.pending, which is only pending, is recorded with status 5, and b.done, which is
        // completed, with status 6.
        assertEquals(5, status("a.pending"));
        assertEquals(6, status("b.done"));
        RecordedRequest request = request();
        assertTrue(request.getPath().startsWith(Link.MOOCASH_PROFILE_URL));
        // The history request sends dv=2 and no act parameter.
        assertEquals("2", param(request, "dv"));
        assertNull(param(request, "act"));
    }

    @Test
    public void historyErrorsCarryTheServerMessage() {
        reply("{\"success\":false,\"message\":\"Try later\"}");
        reply(404, "");
        // Replies in call order: a message, which gives CUSTOM with that text; HTTP 404, which
        // gives NETWORK; and success false without a message, which gives DATA.
        reply("{\"success\":false}");

        Result custom = backend.fetchHistory();
        assertEquals(Error.CUSTOM, custom.getError());
        assertEquals("Try later", custom.getErrorMessage());
        assertEquals(Error.NETWORK, backend.fetchHistory().getError());
        assertEquals(Error.DATA, backend.fetchHistory().getError());
        goOffline();
        // No reply is left in the queue, so fetchProfile is expected to fail as OFFLINE without a
        // request.
        assertEquals(Error.OFFLINE, backend.fetchProfile(null).getError());
    }

    @Test
    public void installedAppsAreSentEncoded() throws Exception {
        reply("{\"success\":true}");
        assertTrue(backend.syncInstalledApps().isSuccess());

        RecordedRequest request = request();
        assertEquals("update_member_app_list", param(request, "op"));
        String apps = new String(android.util.Base64.decode(param(request, "apps"), 0), "UTF-8");
        // The app's own package is expected in the decoded list, since the app under test counts
        // as installed.
        assertTrue(apps, apps.contains("com.moolocker"));
    }
}
