/*
 * Runs ProfileActivity and ProfilePlayActivity under Robolectric for a member who is already
 * signed in. A MockWebServer answers the notice, profile (op=gui), logout (op=lo) and file
 * download requests from volatile fields that tests swap between steps. setUp stores the profile
 * row and marks the session logged in before any screen opens. tearDown destroys every screen
 * opened through open and resets the static Config switches and Update state. Tests idle the main
 * looper and poll with waitFor, then check shown texts, dialogs, started intents, stored rows,
 * scheduled alarms and counted request paths.
 */
package torvito.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import torvito.TestServer;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.ProfilePlayActivity;
import torvito.activity.SettingsActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.ProfileBackend;
import torvito.common.Update;
import torvito.core.Config;
import torvito.database.ProfileTable;

/** The main screen as the app opens it for a signed-in member, with the backend on a local server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Stored profile the screen can show before any fetch; its 1,000 coins differ from the served
     * 1,250, so a test can tell the cache from a fetch.
     */
    private static final String CACHED = "{\"success\":true,\"profile\":{\"uid\":7,\"coin\":\"1,000\",\"gem\":\"3\"}}";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the server's thread and read on the test thread.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Every controller built through open, so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MockWebServer server;
    /**
     * The reply fields are volatile because the dispatcher reads them on the server thread after a
     * test has changed them.
     */
    private volatile String notice = "{\"success\":true,\"app\":\"com.moolocker\",\"version\":\"1.0\"}";
    private volatile MockResponse profile = json("{\"success\":true,\"profile\":{\"uid\":7,\"sid\":\"s7\",\"coin\":\"1,250\","
            + "\"gem\":\"30\",\"geo\":\"MY\",\"default_referrer_coin\":\"5,000\",\"intercom\":true}}");
    private volatile String logout = "{\"success\":true}";

    @Before
    public void setUp() throws Exception {
        // A real WebView enables CookieSyncManager.getInstance when it is built; Robolectric's does not.
        CookieSyncManager.createInstance(app);
        server = TestServer.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                // Checks run in order. A path under /apps/chunked/ also contains /apps/, so it
                // must be matched first to get the chunked reply.
                if (path.contains("/notice/")) return json(notice);
                if (path.contains("op=gui")) return profile;
                if (path.contains("op=lo")) return json(logout);
                // The nine bytes of "APK-BYTES" are sent in chunks of 4, 4 and 1 with no
                // Content-Length.
                if (path.contains("/apps/chunked/")) return new MockResponse().setChunkedBody("APK-BYTES", 4);
                if (path.contains("/apps/")) return new MockResponse().setBody("APK-BYTES");
                return new MockResponse().setResponseCode(404);
            }
        });
        // Signed in: the member's profile row is stored, as the sign-in leaves it.
        ProfileTable row = new ProfileTable();
        // Id 1 is the row later tests look up with findById to see whether logout deleted it.
        row.setId(1L);
        row.setUid(7);
        row.setJson(CACHED);
        row.save();
        // Marks the session as logged in from the stored row; the assertion guards each test's
        // signed-in start.
        ProfileBackend.updateLoggedIn();
        assertTrue(ProfileBackend.isLoggedIn());
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed screens let go of their receivers, which outlive a test otherwise.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        // These static switches are set by some tests and would otherwise carry into the next
        // test.
        Config.loggingEnabled = false;
        Config.updateEnabled = false;
        Config.inStoreEnabled = false;
        Config.mooPlayBuild = false;
        Update.reset();
        TestServer.stop(server);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Idles and then checks, up to 250 times with 20 ms sleeps, about five seconds before
        // failing.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private <T extends AppCompatActivity> ActivityController<T> open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    /**
     * setup() brings the screen to resumed, and recording the controller lets tearDown destroy it.
     */
    private <T extends AppCompatActivity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    private ActivityController<ProfileActivity> open() {
        return open(ProfileActivity.class);
    }

    private static String text(AppCompatActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Gives null when the view is absent, as when no snackbar is shown, which waitFor uses to
        // wait for one.
        return view == null ? null : view.getText().toString();
    }

    private static String snackbar(AppCompatActivity activity) {
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null unless the latest dialog is an AlertDialog still showing, so a dismissed
        // dialog does not count.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The button's click reaches its listener through the main looper. */
    private static void clickOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private long requests(String part) {
        // Counts recorded paths containing the fragment, repeats included.
        return paths.stream().filter(p -> p.contains(part)).count();
    }

    /** The chain stopped before the profile: not even the cached coins are shown. */
    private static void assertNoProfileShown(AppCompatActivity activity) {
        assertEquals("", text(activity, R.id.profile_point));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_coin_progress_bar).getVisibility());
    }

    private void cacheNotice(String json) {
        // commit writes synchronously, so the value is stored before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_response", json).commit();
    }

    @Test
    public void noticeThenProfileShowsServedCoinsAndTabsMoveThePager() throws Exception {
        AppCompatActivity activity = open().get();
        // The cached profile's coins show at once, then the served ones replace them.
        waitFor(() -> "1,250".equals(text(activity, R.id.profile_point)));
        // Once the served coins show, the spinner is gone and the stored row has been rewritten
        // with the served JSON.
        assertEquals(View.GONE, activity.findViewById(R.id.profile_coin_progress_bar).getVisibility());
        assertTrue(ProfileTable.findById(ProfileTable.class, 1L).getJson().contains("1,250"));

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Redeem Offers History Community", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(2).select();
        // Selecting a tab moves the pager to the same index.
        assertEquals(2, pager.getCurrentItem());

        // The daily installed-apps alarm is set once, not again by a second visit.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        open();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void secondVisitOpensTheOffersPage() throws Exception {
        // With profile.first set to false, the pager starts on page 1 instead of page 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("profile.first", false).commit();
        ViewPager pager = open().get().findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void notificationExtrasPickThePageAndOpenTheLinkOnce() throws Exception {
        ActivityController<ProfileActivity> controller = open(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("profile.history", true).putExtra("other_url", "http://news.example/1"));
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        // The profile.history extra picks page 2, and other_url opens a WebviewActivity of type
        // other_page.
        assertEquals(2, pager.getCurrentItem());
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("other_page", page.getStringExtra("webview.type.page"));
        assertEquals("http://news.example/1", page.getStringExtra("other_url"));
        // A pause and resume after the link opened starts nothing more, so the link is opened only
        // once.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Android pauses the screen around a new intent.
        controller.pause().newIntent(new Intent(app, ProfileActivity.class).putExtra("profile.viewpager.page", "community")).resume();
        // The "community" page extra selects page 3.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void menuOpensSettingsAndHomeOpensTheFaq() throws Exception {
        AppCompatActivity activity = open().get();
        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_profile_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("faq.page", faq.getStringExtra("webview.type.page"));
    }

    @Test
    public void emulatorGetsTheEmulatorDialogAndNoProfileFetch() throws Exception {
        // With this fingerprint the emulator dialog shows, no profile is shown, and OK finishes
        // the activity.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:9/PSR1/1:user/release-keys");
        AppCompatActivity activity = open().get();
        waitFor(() -> dialog() != null);
        assertEquals(app.getString(R.string.emulator_dialog_message), message(dialog()));
        assertNoProfileShown(activity);
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedPackageFromTheNoticeGetsTheUninstallDialog() throws Exception {
        // Only com.old.app of the two listed packages is installed below, and the delete intent
        // after OK names it.
        notice = "{\"success\":true,\"version\":\"1.0\",\"uninstall\":[\"com.gone.app\",\"com.old.app\"]}";
        PackageInfo old = new PackageInfo();
        old.packageName = "com.old.app";
        shadowOf(app.getPackageManager()).installPackage(old);
        AppCompatActivity activity = open().get();
        waitFor(() -> dialog() != null);
        assertEquals(app.getString(R.string.upgrade_uninstalled_message), message(dialog()));
        assertNoProfileShown(activity);
        clickOk();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.old.app", delete.getDataString());
    }

    @Test
    public void unsuccessfulProfileShowsTheMessageAndLogsOutAfterFiveSeconds() throws Exception {
        profile = json("{\"success\":false,\"message\":\"Account closed\"}");
        AppCompatActivity activity = open().get();
        waitFor(() -> "Account closed".equals(snackbar(activity)));
        // At 4,500 ms nothing has started and the session holds. The next 600 ms passes 5,000 ms,
        // after which login opens with CLEAR_TASK, the session ends and the row is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ProfileBackend.isLoggedIn());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(ProfileBackend.isLoggedIn());
        assertNull(ProfileTable.findById(ProfileTable.class, 1L));
    }

    @Test
    public void failedProfileFetchShowsRetryThatFetchesAgain() throws Exception {
        // A 500 reply fails the fetch; the snackbar then offers Retry.
        profile = new MockResponse().setResponseCode(500);
        AppCompatActivity activity = open().get();
        waitFor(() -> snackbar(activity) != null);
        assertEquals(app.getString(R.string.retry).toUpperCase(),
                text(activity, android.support.design.R.id.snackbar_action).toUpperCase());
        // The cached 1,000 coins stay shown while the fetch has failed.
        assertEquals("1,000", text(activity, R.id.profile_point));

        profile = json("{\"success\":true,\"profile\":{\"uid\":7,\"coin\":\"2,000\",\"default_referrer_coin\":\"9\"}}");
        // Retry fetches again, and the 2,000 in the new reply replaces the cached value.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> "2,000".equals(text(activity, R.id.profile_point)));
    }

    @Test
    public void newerVersionIsDownloadedThenTheUpdateDialogInstallsIt() throws Exception {
        // Mounted external storage is needed for the download under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notice = "{\"success\":true,\"app\":\"com.moolocker\",\"version\":\"9.0\",\"upgrade\":\"http://files.example/apps/com.moolocker.next.apk\"}";
        // The same notice is also cached in preferences before the screen opens.
        cacheNotice(notice);
        open();
        waitFor(() -> dialog() != null);
        assertEquals("Version 9.0 is available.", message(dialog()));
        File apk = new File(app.getExternalFilesDir(null), "MooCash/update/com.moolocker_9.0.apk");
        // By the time the dialog shows, the file holds all nine served bytes and the upgrade URL
        // was requested once; its name matches the notice's app and version.
        assertEquals(9, apk.length());
        assertTrue(requests("http://files.example/apps/com.moolocker.next.apk") == 1);

        clickOk();
        // The install intent is started from the application, so it is found on the application's
        // shadow, not the activity's.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void downloadOfUnknownLengthIsKept() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notice = "{\"success\":true,\"app\":\"com.moolocker\",\"version\":\"9.0\",\"upgrade\":\"http://files.example/apps/chunked/com.moolocker.next.apk\"}";
        cacheNotice(notice);
        open();
        waitFor(() -> dialog() != null);
        // All nine bytes are kept even though the reply gave no length.
        assertEquals(9, new File(app.getExternalFilesDir(null), "MooCash/update/com.moolocker_9.0.apk").length());
    }

    @Test
    public void logoutFailureStaysThenSuccessClearsTheSessionAndOpensLogin() throws Exception {
        ActivityController<ProfileActivity> controller = open();
        AppCompatActivity activity = controller.get();
        waitFor(() -> "1,250".equals(text(activity, R.id.profile_point)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm is scheduled after the profile loads; the final check shows logout cancels it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        logout = "{\"success\":false}";
        // The logout request goes out on a local broadcast. A failed reply shows logout_error and
        // keeps the session and the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting_activit_logout"));
        waitFor(() -> snackbar(activity) != null);
        assertEquals(app.getString(R.string.logout_error), snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ProfileBackend.isLoggedIn());
        // The screen takes its routing again on its next resume.
        ProfileActivity.shouldOpenHistory = true;
        long profiles = requests("op=gui");
        controller.pause().resume();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // The profile reload that the resume starts is queued before the next logout.
        waitFor(() -> requests("op=gui") > profiles);

        logout = "{\"success\":true}";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting_activit_logout"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // One logout request per broadcast; the second succeeds and clears the session, the
        // profile row and the alarm.
        assertEquals(2, requests("op=lo"));
        assertFalse(ProfileBackend.isLoggedIn());
        assertNull(ProfileTable.findById(ProfileTable.class, 1L));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void debugSwitchesMakeUpdateCheckOfferTheStoreUpdate() throws Exception {
        // With logging on, clicking the coin view opens the debug dialog used below.
        Config.loggingEnabled = true;
        cacheNotice(notice);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        ActivityController<ProfileActivity> controller = open();
        AppCompatActivity activity = controller.get();
        waitFor(() -> "1,250".equals(text(activity, R.id.profile_point)));
        // No update dialog shows before the switches are changed.
        assertNull(dialog());

        activity.findViewById(R.id.coin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The debug dialog is a child fragment of the first fragment in the activity's manager,
        // tagged "debug".
        DialogFragment debug = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("debug");
        ((SwitchCompat) debug.getDialog().findViewById(R.id.update_switch)).performClick();
        ((SwitchCompat) debug.getDialog().findViewById(R.id.in_store_switch)).performClick();
        debug.dismiss();

        // Resuming runs the update check again with both switches on.
        controller.pause().resume();
        waitFor(() -> dialog() != null);
        assertEquals("Version 2.0.0 is available.", message(dialog()));
        clickOk();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.moolocker"));
    }

    @Test
    public void playScreenOpensWithTwoTabsAndItsHomeButtonOpensTheShopOfThePage() throws Exception {
        Config.mooPlayBuild = true;
        // With mooPlayBuild set, the play screen has two tabs, the second titled Play.
        AppCompatActivity activity = open(ProfilePlayActivity.class).get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Play", tabs.getTabAt(1).getText().toString());
        waitFor(() -> "1,250".equals(text(activity, R.id.profile_point)));

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        // On page 0 the home button shows the coins followed by the coin word.
        assertEquals("1,250 " + app.getString(R.string.coin), message(dialog()));
        dialog().dismiss();

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 shows gems instead, the served 30, and the home button shows them with the gem
        // word.
        assertEquals("30", text(activity, R.id.profile_point));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30 " + app.getString(R.string.gem), message(dialog()));
    }

    @Test
    public void playScreenRefreshesAgainAfterAFailedLogout() throws Exception {
        Config.mooPlayBuild = true;
        ActivityController<ProfilePlayActivity> controller = open(ProfilePlayActivity.class);
        AppCompatActivity activity = controller.get();
        waitFor(() -> "1,250".equals(text(activity, R.id.profile_point)));
        // After this logout fails, the resume below must still fetch the profile again and show
        // its 1,300 coins.
        logout = "{\"success\":false}";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting_activit_logout"));
        waitFor(() -> snackbar(activity) != null);
        profile = json("{\"success\":true,\"profile\":{\"uid\":7,\"coin\":\"1,300\",\"gem\":\"30\"}}");
        controller.pause().resume();
        waitFor(() -> "1,300".equals(text(activity, R.id.profile_point)));
        // The shared snackbar queue is let go before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
