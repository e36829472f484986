/*
 * Checks AdBackend against server replies queued in advance. It covers a single ad fetched with
 * no-cache and stored as raw JSON, all ads fetched with a POST, and offers whose filter lists the
 * apps tracked in SyncTable. It also checks how empty, malformed, failed and offline answers map
 * onto Error values. Replies are taken in the order they were queued, so each test queues them in
 * the order of its calls.
 */
package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;

import torvito.backend.model.AdsResponse;
import torvito.core.Error;
import torvito.core.Result;
import torvito.database.AdTable;
import torvito.database.SyncTable;

public class AdBackendTest extends ServerTestBase {

    private final AdBackend backend = new AdBackend();

    @Test
    public void oneAdIsFetchedFreshAndStored() throws Exception {
        String json = "{\"success\":true,\"ads\":[{\"ad_id\":\"1\",\"title\":\"Game\"}]}";
        reply(json);
        Result result = backend.fetchAd();

        assertEquals("Game", ((AdsResponse) result.getData()).ads[0].title);
        // The stored row, under id 1, holds the reply body exactly as it was received.
        assertEquals(json, AdTable.findById(AdTable.class, 1L).getJson());
        RecordedRequest request = request();
        assertEquals("no-cache", request.getHeader("Cache-Control"));
        assertEquals("1", param(request, "ads"));
    }

    @Test
    public void allAdsArePostedForAndEmptyIsNotAnError() throws Exception {
        // Three replies serve three calls in order: the empty list goes to fetchAllAds, the
        // literal null to the first fetchAd (expected EMPTY), and the empty body to the second
        // fetchAd (expected DATA).
        reply("{\"success\":true,\"ads\":[]}");
        reply("null");
        reply("");

        // Even with null arguments, an empty ad list is expected to be a successful result.
        assertTrue(backend.fetchAllAds(null).isSuccess());
        RecordedRequest request = request();
        assertEquals("POST", request.getMethod());
        assertEquals("24", param(request, "ads"));
        assertEquals(Error.EMPTY, backend.fetchAd().getError());
        assertEquals(Error.DATA, backend.fetchAd().getError());
    }

    @Test
    public void offersLeaveOutAppsAlreadyTracked() throws Exception {
        SyncTable row = new SyncTable();
        row.setAppId("tracked.app");
        row.setStatus(4);
        row.save();
        // Here the ads are a JSON object keyed "3" and "5" rather than an array, and the test
        // expects them in key order, so ads[1] is the entry under "5".
        reply("{\"success\":true,\"ads\":{\"3\":{\"app_id\":\"x\"},\"5\":{\"app_id\":\"y\"}},"
                + "\"cashback\":[{\"name\":\"Shop\",\"url\":\"http://shop\"}]}");
        AdsResponse offers = (AdsResponse) backend.fetchOffers().getData();

        assertEquals("y", offers.ads[1].app_id);
        assertEquals("http://shop", offers.cashback[0].url);
        String filtered = new String(Base64.decode(param(request(), "fkw"), 0), "UTF-8");
        // The fkw value decodes to a comma list expected to start with two fixed package names and
        // to include the app saved in SyncTable above.
        assertTrue(filtered, filtered.startsWith("com.moolocker,com.moo.cash,") && filtered.contains("tracked.app"));
    }

    @Test
    public void offerErrorsCarryTheServerMessage() {
        reply("{\"success\":false,\"message\":\"Not in your country\"}");
        reply("{\"success\":false}");
        reply("[1]");
        // Replies in call order: a message, which becomes the error message; success false without
        // a message, which is DATA; a JSON array, which is DATA; and HTTP 503, which is NETWORK.
        reply(503, "");

        assertEquals("Not in your country", backend.fetchOffers().getErrorMessage());
        assertEquals(Error.DATA, backend.fetchOffers().getError());
        assertEquals(Error.DATA, backend.fetchOffers().getError());
        Result failed = backend.fetchOffers();
        assertFalse(failed.isSuccess());
        assertEquals(Error.NETWORK, failed.getError());
        goOffline();
        // No reply is queued, so this call is expected to fail as OFFLINE without reaching the
        // server.
        assertEquals(Error.OFFLINE, backend.fetchAd().getError());
    }
}
