/*
 * Checks the request helper against a mock server across three calls. It covers query parameters
 * encoded into the URL, Set-Cookie headers stored and sent back on later requests, and a cookie
 * reset to "0" being dropped. It also checks that stored cookies can be pushed to the WebView
 * cookie store and then cleared.
 */
package torvito.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;

import java.util.Collections;

import torvito.backend.ServerTestBase;
import torvito.database.CookiesTable;

public class HttpTest extends ServerTestBase {

    @Test
    public void cookiesAreSavedAndSentWithLaterRequests() throws Exception {
        server.enqueue(new MockResponse().setBody("one")
                .addHeader("Set-Cookie", "sid=abc; Domain=.app.example; Path=/")
                .addHeader("Set-Cookie", "old=1"));
        server.enqueue(new MockResponse().setBody("two").addHeader("Set-Cookie", "old=0"));
        reply("three");

        // The URL already ends in "?", so the single parameter follows it directly, with its space
        // encoded as "+", giving "/a?k=v+w".
        Result first = Http.newRequest().url("http://app.example/a?").params(Collections.singletonMap("k", "v w")).execute();
        assertEquals("one", first.getData());
        assertEquals("http://app.example/a?k=v+w", request().getPath());
        Http.newRequest().url("http://app.example/b").post().execute();
        String cookie = request().getHeader("Cookie");
        // Besides the two cookies from the first response, the header starts with a lang cookie
        // that no response here sets.
        assertTrue(cookie, cookie.matches("lang=\\w+; sid=abc; old=1"));

        // "0" with no expiry removes the cookie
        Http.newRequest().url("http://app.example/c").execute();
        assertTrue(request().getHeader("Cookie").matches("lang=\\w+; sid=abc"));
        // With old removed, two rows remain stored.
        assertEquals(2, CookiesTable.listAll(CookiesTable.class).size());

        Http.restoreCookies();
        // Restoring copies only sid into the WebView cookie store for this host.
        assertEquals("sid=abc", CookieManager.getInstance().getCookie("http://app.example/"));
        Http.clearCookies();
        assertEquals("", Http.getCookieString());
    }
}
