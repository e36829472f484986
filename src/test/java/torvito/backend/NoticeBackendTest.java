/*
 * Checks NoticeBackend's cached notice. A fetched notice is reused for an hour unless skip_cache
 * is set, and a failed fetch leaves the cached notice in place. isNewerVersion is also checked: it
 * compares dotted versions part by part as numbers.
 */
package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import torvito.backend.model.NoticeResponse;
import torvito.core.Error;
import torvito.util.Utils;

public class NoticeBackendTest extends ServerTestBase {

    private final NoticeBackend backend = new NoticeBackend();

    private static Bundle skipCache() {
        Bundle b = new Bundle();
        b.putBoolean("skip_cache", true);
        return b;
    }

    @Test
    public void noticeIsCachedForAnHour() throws Exception {
        reply("{\"version\":\"2.0\",\"app_key\":\"k\",\"uninstall\":[\"bad.app\"],\"trialpay\":{\"enable\":true}}");
        // The version numbers show which fetch answered, since each later reply is taken only when
        // the cache is skipped or has expired.
        reply("{\"version\":\"2.1\"}");
        reply("{\"version\":\"2.2\"}");

        NoticeResponse notice = (NoticeResponse) backend.fetchNotice(null).getData();
        assertEquals("bad.app", notice.uninstall[0]);
        assertTrue(notice.trialpay.enable);
        assertEquals(Link.NOTICE_URL, request().getPath());
        assertEquals("2.0", ((NoticeResponse) backend.fetchNotice(null).getData()).version);
        // The second plain fetch, made within the hour, was served from the cache and sent no
        // request.
        assertEquals(1, server.getRequestCount());

        assertEquals("2.1", ((NoticeResponse) backend.fetchNotice(skipCache()).getData()).version);
        // Moves the stored update time back 3601 seconds, one second past an hour, so the next
        // plain fetch goes to the server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("update_timestamp", Utils.currentTimestamp() - 3601).apply();
        assertEquals("2.2", ((NoticeResponse) backend.fetchNotice(null).getData()).version);
        // getCachedNotice returns the notice from the most recent successful fetch.
        assertEquals("2.2", NoticeBackend.getCachedNotice().version);
    }

    @Test
    public void badNoticeKeepsTheCachedOne() {
        reply("{\"version\":\"2.0\"}");
        reply("not json");
        reply(500, "");
        backend.fetchNotice(null);

        assertEquals(Error.DATA, backend.fetchNotice(skipCache()).getError());
        // The unreadable body gives DATA and the 500 reply gives NETWORK, and neither replaces the
        // cached 2.0.
        assertEquals(Error.NETWORK, backend.fetchNotice(skipCache()).getError());
        assertEquals("2.0", NoticeBackend.getCachedNotice().version);
        goOffline();
        assertEquals(Error.OFFLINE, backend.fetchNotice(skipCache()).getError());
    }

    @Test
    public void newerVersionComparesPartsAsNumbers() {
        // True when the second argument is newer: 1.10 beats 1.2 because 10 > 2 as numbers, and
        // 1.2.1 beats 1.2 as the longer version with the same start; equal versions or a null
        // second argument give false.
        assertTrue(NoticeBackend.isNewerVersion("1.2", "1.10"));
        assertTrue(NoticeBackend.isNewerVersion("1.2", "1.2.1"));
        assertFalse(NoticeBackend.isNewerVersion("1.10", "1.9"));
        assertFalse(NoticeBackend.isNewerVersion("1.2", "1.2"));
        assertFalse(NoticeBackend.isNewerVersion("1.2", null));
    }
}
