/*
 * Robolectric tests that open WebviewActivity with a "webview.type.page" extra and check the
 * fragment it adds under that tag. They also check the URL its WebView loads, with an App-Key
 * header taken from the cached "update_response". Further tests cover back handling, the redeem
 * page's link routing and alert replies, restore after recreation, and the "webview.receiver"
 * broadcast on destroy. open builds and starts the activity, extras builds its bundle, and loaded
 * polls until a URL has been requested.
 */
package torvito.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.moolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.core.App;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.OfferWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void cacheNotice() {
        // The app_key here, "key-1", is what every test expects as the App-Key header; commit()
        // writes it before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("update_response", "{\"app_key\":\"key-1\"}").commit();
        // A real WebView enables CookieSyncManager.getInstance when it is built; Robolectric's does not.
        CookieSyncManager.createInstance(App.getInstance());
    }

    /** Idles the main looper until the page's WebView has been asked to load something. */
    static ShadowWebView loaded(WebView web) throws InterruptedException {
        ShadowWebView shadow = shadowOf(web);
        // Up to 250 rounds of 20 ms, about 5 s; if nothing loads, the shadow is still returned and
        // the caller's URL assertion fails instead.
        for (int i = 0; i < 250 && shadow.getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadow;
    }

    private static ActivityController<WebviewActivity> open(String type, Bundle extras) {
        Intent intent = new Intent(App.getInstance(), WebviewActivity.class)
                .putExtra("webview.type.page", type).putExtras(extras);
        // setup() takes the activity through create, start and resume, so its fragment and WebView
        // exist on return.
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup();
    }

    private static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs and must be even in number; Boolean values become
        // booleans and every other value is cast to String.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) {
                bundle.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            } else {
                bundle.putString((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return bundle;
    }

    @Test
    public void eachPageTypeOpensItsFragmentWithUrlAndAppKey() throws Exception {
        // Each row holds the page type, extras, the expected fragment class and the expected URL.
        // focus_install adds "#install"; spin pages prefer spin_url, then tracking_url, then
        // WHEEL_URL; other_page loads other_url over tracking_url and takes webview.title as its
        // title.
        Object[][] pages = {
                {"offer.page", extras("tracking_url", "http://offer.example/t?id=1"),
                        OfferWebViewFragment.class, "http://offer.example/t?id=1"},
                {"faq.page", extras("focus_install", true, "focus_retention", true),
                        FaqWebViewFragment.class, Link.PROFILE_URL + "ty=faq#install"},
                {"faq.page", extras(), FaqWebViewFragment.class, Link.PROFILE_URL + "ty=faq"},
                {"spin_page", extras("spin_url", "http://app.example/slots/"),
                        SpinWheelWebViewFragment.class, "http://app.example/slots/"},
                {"spin_page", extras("tracking_url", "http://play.example/spin"),
                        SpinWheelWebViewFragment.class, "http://play.example/spin"},
                {"spin_page", extras(), SpinWheelWebViewFragment.class, Link.WHEEL_URL},
                {"peanutlabs_page", extras("pl_url", "http://pl.example/survey"),
                        PeanutLabsFragment.class, "http://pl.example/survey"},
                {"other_page", extras("other_url", "http://shop.example/deal", "webview.title", "Deals",
                        "tracking_url", "http://ignored.example/"), WebviewFragment.class, "http://shop.example/deal"},
        };
        for (Object[] page : pages) {
            WebviewActivity activity = open((String) page[0], (Bundle) page[1]).get();
            // The fragment is found by the page type used as its tag.
            assertEquals(page[2], activity.getSupportFragmentManager().findFragmentByTag((String) page[0]).getClass());
            ShadowWebView web = loaded((WebView) activity.findViewById(R.id.web));
            assertEquals(page[3], web.getLastLoadedUrl());
            assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
            if (page[0].equals("other_page")) {
                assertEquals("Deals", activity.getSupportActionBar().getTitle());
            }
        }

        // The redeem page adds the operator (and the dial code of a known country) to its url.
        WebviewActivity redeem = open("redeem.type.page", extras("tracking_url", "http://app.example/cashout/?cty=gift")).get();
        assertTrue(redeem.getSupportFragmentManager().findFragmentByTag("redeem.type.page") instanceof RedeemWebViewFragment);
        ShadowWebView web = loaded((WebView) redeem.findViewById(R.id.web));
        // The tracking URL is kept whole and the extra parameters follow after "&", one of them
        // sp.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("http://app.example/cashout/?cty=gift&"));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("sp="));
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
    }

    @Test
    public void backOnPeanutLabsStepsBackInItsHistoryFirst() {
        WebviewActivity activity = open("peanutlabs_page", extras("pl_url", "http://pl.example/survey")).get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));

        // While the WebView can go back, back steps its history once and keeps the activity open;
        // once it cannot, back finishes the activity without another goBack.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /** Hands the page's alert to its chrome client, as the WebView does. */
    static void alert(ShadowWebView web, WebView view, String message) {
        // The chrome client must report the alert as handled; the JsResult's listener ignores the
        // result.
        assertTrue(web.getWebChromeClient().onJsAlert(view, web.getLastLoadedUrl(), message, new JsResult(result -> { })));
    }

    @Test
    public void redeemPageKeepsItsSiteInsideAndReadsOnlyItsOwnReplies() throws Exception {
        WebviewActivity redeem = open("redeem.type.page", extras("tracking_url", "http://app.example/cashout/?cty=gift")).get();
        WebView view = redeem.findViewById(R.id.web);
        ShadowWebView web = loaded(view);
        WebViewClient client = web.getWebViewClient();
        // Links on the page's own site load in the WebView with the App-Key header; a link to
        // another host is handed to an outside activity as its data, and the WebView keeps its
        // page.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://app.example/cashout/?cty=cash"));
        assertEquals("http://app.example/cashout/?cty=cash", web.getLastLoadedUrl());
        assertEquals("key-1", web.getLastAdditionalHttpHeaders().get("App-Key"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
        assertEquals("http://other.example/", shadowOf(redeem).getNextStartedActivity().getDataString());
        assertEquals("http://app.example/cashout/?cty=cash", web.getLastLoadedUrl());

        // Each finished page asks for its result; a later empty reply and the page's own alerts
        // are passed over.
        client.onPageFinished(view, "http://app.example/cashout/?cty=cash");
        client.onPageFinished(view, "http://app.example/cashout/?cty=cash");
        // Replies come as a number, "|", then a payload; after these alerts the fragment's
        // redeemed flag is set and the activity stays open.
        alert(web, view, "1|{\"credits\":0,\"redeem\":false}");
        alert(web, view, "2|");
        alert(web, view, "Saved!");
        assertTrue(((RedeemWebViewFragment) redeem.getSupportFragmentManager().findFragmentByTag("redeem.type.page")).redeemed);
        assertFalse(redeem.isFinishing());
    }

    @Test
    public void recreatedPageKeepsItsRestoredFragment() {
        Bundle saved = new Bundle();
        // Saves the state of a first activity, to recreate a second one from it.
        open("faq.page", extras()).saveInstanceState(saved);
        Intent intent = new Intent(App.getInstance(), WebviewActivity.class).putExtra("webview.type.page", "faq.page");
        ActivityController<WebviewActivity> again = Robolectric.buildActivity(WebviewActivity.class, intent);
        final List<Fragment> created = new ArrayList<>();
        // Registered before setup, because the saved fragment is restored during create; exactly
        // one creation shows the activity did not add a second fragment over the restored one.
        again.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle state) {
                created.add(fragment);
            }
        }, false);
        again.setup(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        assertTrue(again.get().getSupportFragmentManager().findFragmentByTag("faq.page") instanceof FaqWebViewFragment);
    }

    @Test
    public void leavingSpinPageSendsWebviewReceiverButUnusedRedeemPageDoesNot() {
        final int[] received = {0};
        // Counts local "webview.receiver" broadcasts.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("webview.receiver"));

        open("redeem.type.page", extras("tracking_url", "http://app.example/cashout/?a=1")).pause().stop().destroy();
        // The local broadcast manager delivers on the main looper, so it must idle before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received[0]);

        // Destroying a spin page sends exactly one broadcast, while the unused redeem page above
        // sent none.
        open("spin_page", extras()).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);
    }
}
