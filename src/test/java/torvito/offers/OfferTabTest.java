/*
 * Drives the offers screen under Robolectric against a mock HTTP server whose dispatcher serves
 * ads, a notice, a stored profile and install history, and records each requested path. Tests open
 * OfferActivity with a type extra and use waitFor to poll the main looper until the RecyclerView's
 * row-type string matches. They then click rows and check the started activity, the dialog or the
 * reported request. The dispatcher reads the fields offers, noticeCode and offersDelay on the
 * server's thread, so a test sets them before the request they should affect. Static ad-service
 * fakes that tests set are reset in tearDown.
 */
package torvito.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.moolocker.R;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import torvito.TestServer;
import torvito.activity.OfferActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.fragment.HistoryTabFragment;
import torvito.fragment.OfferTabFragment;
import torvito.service.SyncService;
import torvito.util.Utils;
import torvito.view.LockscreenView;

/**
 * The tall screen qualifier lets many rows be laid out at once, but view() still scrolls to a row
 * before reading it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class OfferTabTest {

    /**
     * A single offer whose ad_id, 12, is the aid the install and removal reports must carry. Its
     * app_id is the package the install test adds and removes.
     */
    private static final String PUZZLE = "{\"ad_id\":\"12\",\"app_id\":\"com.example.puzzle\",\"title\":\"Puzzle Quest\","
            + "\"tracking_link\":\"http://track.example/12\",\"coins\":10}";
    /**
     * Two cashback entries appended to each offers body. The cashback-only screen shows them as
     * two rows, Shop first and Mall second.
     */
    private static final String CASHBACK = "\"cashback\":[{\"name\":\"Shop\",\"url\":\"http://shop.example/\"},{\"name\":\"Mall\",\"url\":\"http://mall.example/\"}]";

    private MockWebServer server;
    /**
     * Every path the dispatcher sees, in arrival order. The dispatcher runs on the server's thread
     * while tests read from the test thread, hence the concurrent lists and the volatile fields
     * below.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * The fkw query value of each get_ad request, or null when a request carries none. Its size
     * counts how many offer fetches have reached the server.
     */
    private final List<String> offerFilters = new CopyOnWriteArrayList<>();
    /**
     * Body served to get_ad. setUp fills it with twelve ads, and a test may replace it before
     * opening the screen.
     */
    private volatile String offers;
    /**
     * Status for the notice request. A test sets 500 to make the notice fail and exercise the
     * retry path.
     */
    private volatile int noticeCode = 200;
    /**
     * Delay in milliseconds before the get_ad body is sent. It is zero unless a test needs a
     * request still in flight.
     */
    private volatile long offersDelay;

    @Before
    public void setUp() throws Exception {
        // Builds twelve ads numbered 1 to 12, each with app_id com.aN, a tracking link ending in N
        // and 10 coins. Items are joined with commas and no leading comma.
        StringBuilder ads = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            ads.append(i > 1 ? "," : "").append("{\"app_id\":\"com.a").append(i).append("\",\"title\":\"Ad ").append(i)
                    .append("\",\"tracking_link\":\"http://track.example/").append(i).append("\",\"coins\":10}");
        }
        offers = "{\"success\":true,\"ads\":[" + ads + "]," + CASHBACK + "}";
        // last_spin_time is one hour before now, and the spin countdown in the misc row is checked
        // against that.
        final String profile = "{\"success\":true,\"profile\":{\"uid\":42,\"coin\":\"100\",\"invite_code\":\"ABC\","
                + "\"invite_url\":\"http://invite.example/ABC\",\"invite_coin\":\"50\",\"last_spin_time\":\""
                + (Utils.currentTimestamp() - 3600) + "\"}}";
        // The signed-in member's stored profile (the backend keeps the last one it read in memory).
        ProfileTable stored = new ProfileTable();
        stored.setId(1L);
        stored.setJson(profile);
        stored.save();
        // The dispatcher answers by path, and the first matching branch wins, so get_ad and notice
        // are tested before the op= cases.
        server = TestServer.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                // The fkw value is recorded before replying, so a test can wait on offerFilters to
                // know a request arrived even while its body is delayed.
                if (path.contains("get_ad")) {
                    offerFilters.add(Uri.parse(path).getQueryParameter("fkw"));
                    return new MockResponse().setBody(offers).setBodyDelay(offersDelay, TimeUnit.MILLISECONDS);
                }
                if (path.contains("/notice/")) {
                    return new MockResponse().setResponseCode(noticeCode).setBody("{\"success\":true,\"trialpay\":{\"enable\":true}}");
                }
                if (path.contains("op=gui")) return new MockResponse().setBody(profile);
                if (path.matches(".*op=(post_new_install_data|delete_installed_ad).*")) {
                    return new MockResponse().setBody("{\"success\":true}");
                }
                // The history path carries no op= query, which keeps it apart from the op= calls
                // above. Its pending list stays empty until an install report appears in paths.
                if (path.startsWith("http://app.example/profile/") && !path.contains("op=")) {
                    // Once the install is reported, the member's history lists the app as pending.
                    String pending = paths.toString().contains("post_new_install_data") ? PUZZLE : "";
                    return new MockResponse().setBody("{\"success\":true,\"pending\":[" + pending + "],\"completed\":[]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /**
     * Served native ads and the served video are static on the fake ad classes, so they are
     * cleared here or they would carry into the next test.
     */
    @After
    public void tearDown() throws Exception {
        NativeAdsManager.setServedAds();
        InterstitialAd.setServedVideo(null);
        TestServer.stop(server);
    }

    /**
     * Polls for up to 500 rounds with a 20 ms sleep, about ten seconds plus idle time. Each round
     * first idles the main looper so posted callbacks run before the check. The test fails with
     * "timed out" if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * setup() drives the activity through create, start and resume. The type extra picks the list:
     * these tests use 4 for offers and 5 for cashback.
     */
    private AppCompatActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycle_view);
    }

    /** The view type of each row, e.g. "16" for a header and a partner. */
    private static String kinds(RecyclerView list) {
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            kinds.append(list.getAdapter().getItemViewType(i));
        }
        return kinds.toString();
    }

    /**
     * Scrolls and idles first so the row is bound to a view holder.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private static View view(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Opens a screen of the given type and waits until the row types read exactly as expected, so
     * a partly loaded list does not satisfy the wait.
     */
    private AppCompatActivity loaded(int type, final String expected) throws Exception {
        final AppCompatActivity activity = open(type);
        waitFor(() -> kinds(list(activity)).equals(expected));
        return activity;
    }

    /**
     * Takes the next activity start recorded for the activity and checks its class. Each call
     * consumes one start, so calls must follow their clicks in order.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listBuiltFromServedOffers() throws Exception {
        // Row 0 is the header, rows 1 to 9 are type 3 with row 1 opening an offer, row 11 is the
        // misc row and rows 13 and 14 are the two partners.
        AppCompatActivity activity = loaded(4, "1333333333121667");
        RecyclerView list = list(activity);
        // The last request is the offers fetch, so the list reflects the get_ad reply.
        assertTrue(paths.get(paths.size() - 1).startsWith("http://ads.example/get_ad/?"));

        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup();
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < 16; i++) sizes.append(spans.getSpanSize(i));
        // Span sizes are 6 for the header and full-width rows, 2 for each of rows 1 to 9, and 3
        // for partner rows 13 and 14.
        assertEquals("6222222222666336", sizes.toString());
        // The last spin was an hour ago, so the countdown must read 22 or 23 hours; the pattern
        // accepts either hour value.
        assertTrue(text(view(list, 11, R.id.spin_text)).matches("Next spin in 2[23]:\\d\\d"));
        // The stored profile's invite_coin, 50, fills the invite label.
        assertEquals("Get 50 coins for each friend", text(view(list, 11, R.id.invite_label)));

        // A native ad the ad service delivers joins the list after the misc row.
        NativeAdsManager.setServedAds(new NativeAd("Game", "Play now", "Install", null, "http://native.example/"));
        // refreshOffers is called directly on the fragment in the placeholder so the list is
        // rebuilt with the native ad now served.
        OfferTabFragment fragment = (OfferTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        fragment.refreshOffers();
        waitFor(() -> kinds(list).equals("13333333331251667"));
        assertEquals("Game", text(view(list, 12, R.id.title)));
        // Clicking the native ad's card starts an activity whose data is the ad's link.
        view(list, 12, R.id.card).performClick();
        assertEquals("http://native.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Runs the services the app started one after another, as Android runs an IntentService. */
    private static void runStartedServices() throws Exception {
        // Pulls started-service intents until none remain. Waiting for stopSelf lets each service
        // finish before the next is built, and a service started meanwhile is also run by this
        // loop.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            SyncService service = Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /**
     * Returns the aid query value of the first recorded request with op=<op>, or null if no such
     * request has been made.
     */
    private String reported(String op) {
        for (String path : paths) {
            if (path.contains("op=" + op)) return Uri.parse(path).getQueryParameter("aid");
        }
        return null;
    }

    @Test
    public void tappedOfferIsReportedOnceInstalledAndOnRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With one offer, the list has a single offer row at position 1.
        offers = "{\"success\":true,\"ads\":[" + PUZZLE + "]," + CASHBACK + "}";
        AppCompatActivity activity = loaded(4, "13121667");
        // Tapping the offer starts a SyncService, which stores a SyncTable row for the app. No
        // install report goes out while the app is not installed.
        view(list(activity), 1, R.id.card).performClick();
        runStartedServices();
        assertEquals(2, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.puzzle").get(0).getStatus());
        assertEquals(null, reported("post_new_install_data"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        // The package is added to the shadow package manager before the broadcast so that any
        // install check finds it. Idling lets the receiver run and start the sync service.
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle")));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        // The report carries aid 12, the PUZZLE ad_id, rather than the package name.
        assertEquals("12", reported("post_new_install_data"));
        assertEquals(4, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.puzzle").get(0).getStatus());

        // The next offers request leaves the app out.
        ((OfferTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder)).refreshOffers();
        // The second get_ad request is the refresh. Its fkw value is MIME Base64 of a
        // comma-separated package list, which must now name the installed app.
        waitFor(() -> offerFilters.size() == 2);
        assertTrue(Arrays.asList(new String(Base64.getMimeDecoder().decode(offerFilters.get(1))).split(",")).contains("com.example.puzzle"));

        // History lists it as pending, waiting to be opened.
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The history fragment is hosted in a plain AppCompatActivity. Its request lists PUZZLE as
        // pending because paths already holds the install report.
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HistoryTabFragment.newInstance(null)).commitNow();
        RecyclerView history = main.findViewById(R.id.recycle_view);
        // Two rows are expected. Row 1 holds a nested RecyclerView whose children are the pending
        // apps.
        waitFor(() -> history.getAdapter().getItemCount() == 2);
        RecyclerView strip = (RecyclerView) view(history, 1, R.id.list);
        waitFor(() -> strip.getChildCount() > 0);
        assertEquals("Puzzle Quest", text(strip.getChildAt(0).findViewById(R.id.name)));
        assertTrue(strip.getChildAt(0).findViewById(R.id.task_1).isShown());

        // Removing the package and broadcasting PACKAGE_REMOVED leads to a delete report with the
        // same aid, 12.
        shadowOf(app.getPackageManager()).removePackage("com.example.puzzle");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.puzzle")));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertEquals("12", reported("delete_installed_ad"));
    }

    @Test
    public void screenRecreatedWhileOffersLoadFetchesThemAgain() throws Exception {
        // The first offers reply is held for two seconds so the screen can be recreated while that
        // request is in flight.
        offersDelay = 2000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class).putExtra("type", 4);
        ActivityController<OfferActivity> controller = Robolectric.buildActivity(OfferActivity.class, intent).setup();
        // offerFilters reaching one means the first get_ad request has reached the server. The
        // delay is then cleared so a later fetch answers at once.
        waitFor(() -> offerFilters.size() == 1);
        offersDelay = 0;
        // recreate() destroys the activity and builds a new one, and the full list must still
        // appear within waitFor's time.
        controller.recreate();
        waitFor(() -> kinds(list(controller.get())).equals("1333333333121667"));
    }

    @Test
    public void clicksOpenTheirScreens() throws Exception {
        AppCompatActivity activity = loaded(4, "1333333333121667");
        RecyclerView list = list(activity);

        // Row 1's card opens the offer page with its tracking link, and the same link is left in
        // LockscreenView.trackingLink.
        view(list, 1, R.id.card).performClick();
        Intent intent = started(activity, WebviewActivity.class);
        assertEquals("offer.page", intent.getStringExtra("webview.type.page"));
        assertTrue(intent.getStringExtra("url").startsWith("http://track.example/"));
        assertEquals(intent.getStringExtra("url"), LockscreenView.trackingLink);

        // The watch, spin and invite controls all sit in the misc row at position 11.
        view(list, 11, R.id.watch).performClick();
        started(activity, PassiveVideoActivity.class);
        view(list, 11, R.id.spin).performClick();
        assertEquals("spin_page", started(activity, WebviewActivity.class).getStringExtra("webview.type.page"));

        view(list, 11, R.id.invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals("ABC", text(invite.findViewById(R.id.invite_code)));
        invite.findViewById(R.id.share).performClick();
        // The share button starts an intent whose EXTRA_INTENT holds the share text built from
        // invite_code and invite_url.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Use my invite code ABC to get free coins: http://invite.example/ABC", share.getStringExtra(Intent.EXTRA_TEXT));

        // TrialPay, enabled by the notice, opens its offer wall once the warning has been accepted.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("partner_first_time", false).apply();
        // Row 13 is the TrialPay partner. Setting partner_first_time to false marks the warning as
        // already accepted, so the click goes straight on.
        view(list, 13, R.id.card).performClick();
        assertEquals("No offers are available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void partnerWarningShownOnlyOnce() throws Exception {
        AppCompatActivity activity = loaded(4, "1333333333121667");
        // Row 14 is the PeanutLabs partner, and this same view is clicked twice.
        View peanutLabs = view(list(activity), 14, R.id.card);

        // The first click only shows the warning; no activity starts until its positive button is
        // pressed.
        peanutLabs.performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = started(activity, WebviewActivity.class);
        assertEquals("peanutlabs_page", intent.getStringExtra("webview.type.page"));
        // The partner URL's userId begins with the profile uid, 42.
        assertTrue(intent.getStringExtra("pl_url").contains("userId=42-"));

        // The second click must start the page directly, so the count of shown dialogs stays
        // unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        peanutLabs.performClick();
        started(activity, WebviewActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void profileWithoutMemberDetailsStillListsTheMiscRow() throws Exception {
        // The stored profile is replaced with one that has no profile object before the screen
        // opens.
        ProfileTable stored = ProfileTable.findById(ProfileTable.class, 1L);
        stored.setJson("{\"success\":true}");
        stored.save();
        RecyclerView list = list(loaded(4, "1333333333121667"));
        // The row types match the full-profile case, and the invite label falls back to plain text
        // without an invite_coin.
        assertEquals("Invite friends", text(view(list, 11, R.id.invite_label)));
    }

    @Test
    public void emptyOffersShowTheDefaultMessage() throws Exception {
        // The reply has no ads and no cashback key.
        offers = "{\"success\":true,\"ads\":[]}";
        final AppCompatActivity activity = open(4);
        // Waits until get_ad has been requested and row 1 shows its message view. The row types
        // are then checked once.
        waitFor(() -> paths.toString().contains("get_ad") && view(list(activity), 1, R.id.message).isShown());
        // Row 1 is the message row in place of the offer rows, and the rows after it match the
        // full list's tail.
        assertEquals("18121667", kinds(list(activity)));
        assertEquals("No ads available.", text(view(list(activity), 1, R.id.message)));
    }

    @Test
    public void failedNoticeOffersTryAgain() throws Exception {
        // Only the notice request fails; get_ad still answers 200.
        noticeCode = 500;
        final AppCompatActivity activity = open(4);
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.connection_problem), text(activity.findViewById(android.support.design.R.id.snackbar_text)));
        // Row 1 keeps its loading indicator while the notice has failed.
        assertTrue(view(list(activity), 1, R.id.loading_indicator).isShown());

        noticeCode = 200;
        // The snackbar action retries once the notice is restored, and the full list then loads.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> kinds(list(activity)).equals("1333333333121667"));
    }

    @Test
    public void cashbackTypeListsOnlyCashback() throws Exception {
        // Type 5 lists only the two cashback entries, with no header row.
        AppCompatActivity activity = loaded(5, "44");
        RecyclerView list = list(activity);
        assertEquals("Cashback", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup().getSpanSize(1));

        view(list, 1, R.id.card).performClick();
        Intent intent = started(activity, WebviewActivity.class);
        assertEquals("other_page", intent.getStringExtra("webview.type.page"));
        // Row 1 is the second cashback entry, so the page opens Mall's URL as other_url.
        assertEquals("http://mall.example/", intent.getStringExtra("other_url"));
    }

    @Test
    public void watchPlaysTheServedVideoThenCloses() {
        // Without a served video, the activity finishes right after setup and idling.
        Activity empty = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        // With a video served, the activity shows a dialog and stays open until that dialog is
        // dismissed.
        InterstitialAd.setServedVideo("http://video.example/ad.mp4");
        Activity activity = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing() && !activity.isFinishing());
        video.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
