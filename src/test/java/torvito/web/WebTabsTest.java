/*
 * Robolectric tests for the redeem and community tab fragments. Each test hosts one tab in a bare
 * activity and checks, through its ShadowWebView, the URL and "App-Key" header the tab loads. They
 * also check how the tab's WebViewClient keeps some links in the WebView and sends the rest out as
 * intents, and how the error view and retry behave. The @Before method stores "key-1" as the app
 * key and sets the operator name. host() builds and attaches every tab, and @After tears down each
 * activity host() built.
 */
package torvito.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.core.App;
import torvito.fragment.CommunityTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    /** Stands for the main screen that holds the tabs. */
    public static class Host extends AppCompatActivity implements ProfileRedeemTabFragment.Listener {
        /**
         * Counts onRefreshRequested calls; the reload test expects exactly 1 after a single
         * "webview.receiver" broadcast.
         */
        int refreshRequests;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Applied before super.onCreate so the activity is created with the app's theme in
            // place.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRefreshRequested() {
            refreshRequests++;
        }
    }

    @Before
    public void cacheNotice() {
        // Every "App-Key" assertion below expects "key-1", the app_key in this stored JSON;
        // commit() writes synchronously, so the value is there before any tab is built.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("update_response", "{\"app_key\":\"key-1\"}").commit();
        // A real WebView enables CookieSyncManager.getInstance when it is built; Robolectric's does not.
        CookieSyncManager.createInstance(App.getInstance());
        TelephonyManager telephony = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is what the redeem URL's "sp" parameter is expected to carry.
        shadowOf(telephony).setNetworkOperatorName("Moo Tel");
    }

    /**
     * One controller per host() call, in build order, so index 0 is the first host a test made.
     */
    private final List<ActivityController<Host>> hosts = new ArrayList<>();

    @After
    public void closeHosts() {
        // Takes the tabs' receivers off the shared LocalBroadcastManager.
        for (ActivityController<Host> controller : hosts) {
            controller.pause().stop().destroy();
        }
    }

    private Host host(Fragment tab) {
        // setup() takes the activity through create, start and resume before the tab is added.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        hosts.add(controller);
        Host host = controller.get();
        // commitNow attaches the fragment synchronously, so its view exists when this returns;
        // idling the main looper then runs any work the tab posted while starting.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static ShadowWebView web(Fragment tab) throws InterruptedException {
        return WebPagesTest.loaded((WebView) tab.getView().findViewById(R.id.web));
    }

    private Uri redeemTabUrl(String simCountry) throws Exception {
        TelephonyManager telephony = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(simCountry);
        ProfileRedeemTabFragment tab = ProfileRedeemTabFragment.newInstance();
        host(tab);
        ShadowWebView web = web(tab);
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(Link.CASHOUT_URL));
        return Uri.parse(web.getLastLoadedUrl());
    }

    @Test
    public void redeemTabUrlCarriesDialCodeOfKnownCountryOnly() throws Exception {
        // Country "ph" maps to dial code "+63". An unknown code such as "xx" leaves the "dc"
        // parameter out of the URL, while "ty" and "sp" stay the same.
        Uri known = redeemTabUrl("ph");
        assertEquals("redeem", known.getQueryParameter("ty"));
        assertEquals("+63", known.getQueryParameter("dc"));
        assertEquals("Moo Tel", known.getQueryParameter("sp"));
        // Only the prefix of "pms" is checked, since the rest comes from the test machine's time
        // zone.
        assertTrue(known.getQueryParameter("pms").startsWith("Timezone:"));

        Uri unknown = redeemTabUrl("xx");
        assertNull(unknown.getQueryParameter("dc"));
        assertEquals("redeem", unknown.getQueryParameter("ty"));
        assertEquals("Moo Tel", unknown.getQueryParameter("sp"));
    }

    @Test
    public void redeemTabOpensRedeemPageAndReloadsOnWebviewReceiver() throws Exception {
        ProfileRedeemTabFragment tab = ProfileRedeemTabFragment.newInstance();
        Host host = host(tab);
        // Kept so the test can show later that the reload replaced the WebView with a new
        // instance.
        View firstPage = tab.getView().findViewById(R.id.web);
        web(tab);

        ((ProfileRedeemTabFragment.RedeemJavascriptInterface) shadowOf((WebView) firstPage)
                .getJavascriptInterface("redeem")).performClick("http://app.example/cashout/?cty=gift");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("redeem.type.page", started.getStringExtra("webview.type.page"));
        assertEquals("http://app.example/cashout/?cty=gift", started.getStringExtra("tracking_url"));

        // The broadcast reaches the tab only after the looper idles. One broadcast should give one
        // refresh request on the host and a new WebView that loads the cashout URL again.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("webview.receiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.refreshRequests);
        View secondPage = tab.getView().findViewById(R.id.web);
        assertNotSame(firstPage, secondPage);
        assertTrue(web(tab).getLastLoadedUrl().startsWith(Link.CASHOUT_URL));
    }

    @Test
    public void redeemTabKeepsItsSiteInsideAndPassesOverPlainAlerts() throws Exception {
        ProfileRedeemTabFragment tab = ProfileRedeemTabFragment.newInstance();
        Host host = host(tab);
        ShadowWebView web = web(tab);
        WebView view = (WebView) tab.getView().findViewById(R.id.web);
        WebViewClient client = web.getWebViewClient();
        // Both URLs are consumed (true). The app's own URL loads in the same WebView with the
        // App-Key header. The foreign one starts an activity for its URL and leaves the last
        // loaded URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://app.example/cashout/?cty=gift"));
        assertEquals("http://app.example/cashout/?cty=gift", web.getLastLoadedUrl());
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
        assertEquals("http://other.example/", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("http://app.example/cashout/?cty=gift", web.getLastLoadedUrl());

        WebPagesTest.alert(web, view, "Saved!");
    }

    @Test
    public void communityTabKeepsOnlyCommunityHostsInside() throws Exception {
        // With a null argument the tab opens Link.CHART_URL.
        CommunityTabFragment tab = CommunityTabFragment.newInstance(null);
        Host host = host(tab);
        ShadowWebView web = web(tab);
        assertEquals(Link.CHART_URL, web.getLastLoadedUrl());
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));

        WebView view = (WebView) tab.getView().findViewById(R.id.web);
        WebViewClient client = web.getWebViewClient();
        ShadowActivity shadowHost = shadowOf(host);
        // A forum subdomain over https and the app host over http both stay inside: each loads in
        // place with the header, and no activity is started.
        for (String inside : new String[]{"https://forum.rewardsite.example/t/1", "http://app.example/blog"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, inside));
            assertEquals(inside, web.getLastLoadedUrl());
            assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
            assertNull(shadowHost.getNextStartedActivity());
        }
        for (String outside : new String[]{"http://other.example/", "http://bad host/x", "market://details?id=a"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, outside));
            Intent started = shadowHost.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
            assertEquals("http://app.example/blog", web.getLastLoadedUrl());
        }
    }

    @Test
    public void communityTabShowsErrorAndRetriesFailedUrl() throws Exception {
        CommunityTabFragment tab = CommunityTabFragment.newInstance(null);
        host(tab);
        ShadowWebView web = web(tab);
        View root = tab.getView();
        WebView view = (WebView) root.findViewById(R.id.web);

        String failing = "http://app.example/profile/?ty=chart&p=2";
        // The error comes before onPageFinished, as in a real failed load. The page is then hidden
        // with INVISIBLE rather than GONE, the loading indicator is gone, and the
        // connection-problem label is shown.
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", failing);
        web.getWebViewClient().onPageFinished(view, failing);
        assertEquals(View.VISIBLE, root.findViewById(R.id.error).getVisibility());
        assertEquals(App.getInstance().getString(R.string.connection_problem),
                ((TextView) root.findViewById(R.id.error_label)).getText().toString());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.loading_indicator).getVisibility());

        // A pause and resume without a stop leaves the retry button working.
        hosts.get(0).pause().resume();
        // Retry hides the error view and reloads exactly the failed URL, query included, again
        // with the App-Key header.
        root.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.error).getVisibility());
        assertEquals(failing, web.getLastLoadedUrl());
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));

        // A finish with no new error makes the WebView visible again.
        web.getWebViewClient().onPageFinished(view, failing);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.loading_indicator).getVisibility());

        // After another failure, a pull to refresh that loads shows the page again.
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", failing);
        web.getWebViewClient().onPageFinished(view, failing);
        // onRefresh stands for a pull to refresh; after the next finish the page shows and the
        // error view is gone.
        tab.onRefresh();
        web.getWebViewClient().onPageFinished(view, failing);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.error).getVisibility());
    }
}
