/*
 * Drives the history tab, the pending-apps screen, the sync service and the installed-apps alarm
 * receiver under Robolectric, against a MockWebServer whose dispatcher picks each reply from the
 * request path. Tests set the volatile history body and profileDelay from the test thread while
 * the server thread reads them, then poll with waitFor, which runs the main looper between checks.
 * SyncTable rows are written directly to stand for apps at a given stage. Recorded paths are
 * counted with requested to prove which backend calls were made and how often.
 */
package torvito.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import torvito.TestServer;
import torvito.activity.PendingActivity;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.OfferHeader;
import torvito.database.SyncTable;
import torvito.fragment.HistoryTabFragment;
import torvito.service.SyncService;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reply to every op=gui request, delayed by profileDelay.
     */
    private static final String PROFILE = "{\"success\":true,\"profile\":{\"uid\":7}}";
    /**
     * Left without its closing brace so each test can append more fields before closing the object
     * with "}".
     */
    private static final String APP = "{\"ad_id\":\"1\",\"app_id\":\"com.a\",\"title\":\"A\",\"coin\":\"10\",\"coins\":10";

    private Application app;
    private MockWebServer server;
    /**
     * Appended on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Body for history fetches; while it is null those fetches get a 500 reply.
     */
    private volatile String history;
    private volatile long profileDelay;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths here are full URLs, as the startsWith check on the host shows.
                String path = request.getPath();
                requests.add(path);
                String body = path.contains("op=gui") ? PROFILE
                        : path.startsWith("http://app.example/profile/") && !path.contains("op=") ? history
                        : "{\"success\":true}";
                return body == null ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setBody(body).setBodyDelay(path.contains("op=gui") ? profileDelay : 0, TimeUnit.MILLISECONDS);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks before each round, up to 250 rounds with 20 ms sleeps, so about five seconds; the
        // final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private int requested(String part) {
        int count = 0;
        for (String path : requests) {
            if (path.contains(part)) count++;
        }
        return count;
    }

    /** Whether SyncService was among the services started since the last call. */
    private boolean syncStarted() {
        boolean started = false;
        // Each getNextStartedService call removes the intent it returns, so the loop empties the
        // queue and the next call only sees services started after it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= SyncService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    /** The history tab as the main screen's pager creates it. */
    private ActivityController<AppCompatActivity> mainTab() throws Exception {
        // setup() brings the activity to resumed before the fragment is added. commitNow attaches
        // the fragment synchronously, so its views exist when this returns.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HistoryTabFragment.newInstance(null)).commitNow();
        return controller;
    }

    /**
     * The stored JSON is the APP object closed with "}". The status and timestamp are what the
     * screens and the sync service read.
     */
    private SyncTable row(String appId, int status, int timestamp) {
        SyncTable row = new SyncTable();
        row.setAppId(appId);
        row.setJson(APP + "}");
        row.setStatus(status);
        row.setTimestamp(timestamp);
        row.save();
        return row;
    }

    private static SyncTable rowOf(String appId) {
        // Takes the first row with that app id; tests create at most one per id.
        return SyncTable.find(SyncTable.class, "app_id = ?", appId).get(0);
    }

    @Test
    public void mainTabListsServedHistoryWithSyncRowsAndMoreOpensPending() throws Exception {
        // Status 5 marks com.a as opened, which the strip check below relies on.
        row("com.a", 5, 0);
        history = "{\"success\":true,\"pending\":[" + APP + "},{\"r_name\":\"Bob\",\"coins\":5}],"
                + "\"completed\":[{\"app_id\":\"com.b\",\"title\":\"B\",\"coin\":\"20\",\"coins\":20}]}";
        final FragmentActivity activity = mainTab().get();
        final RecyclerView list = activity.findViewById(R.id.recycle_view);
        // Six items: headers of types 1, 2 and 3, each followed by one row, as the assertions
        // below spell out.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && list.getVisibility() == View.VISIBLE);

        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        assertEquals(1, ((OfferHeader) adapter.getItem(0)).getType());
        assertTrue(adapter.getItem(1) instanceof HistoryOverflowScroll);
        assertEquals(2, ((OfferHeader) adapter.getItem(2)).getType());
        assertTrue(adapter.getItem(3) instanceof HistoryOverflowScroll);
        assertEquals(3, ((OfferHeader) adapter.getItem(4)).getType());
        assertTrue(adapter.getItem(5) instanceof HistoryCompletedApp);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Loading the tab also started SyncService.
        assertTrue(syncStarted());

        // The opened app (sync row status 5) shows the verifying task in the strip.
        final RecyclerView strip = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list);
        waitFor(() -> strip.getChildCount() > 0);
        View card = strip.getChildAt(0);
        assertEquals("A", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.task_0).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.task_1).getVisibility());

        // The header at position 0 has type 1, and the PendingActivity it starts carries that type
        // as its "type" extra.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tap).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("type", 0));
    }

    @Test
    public void emptyHistoryHidesRetryAndALaterFailureOffersIt() throws Exception {
        history = "{\"success\":true,\"pending\":[],\"completed\":[]}";
        ActivityController<AppCompatActivity> controller = mainTab();
        final FragmentActivity activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycle_view);
        final TextView label = activity.findViewById(R.id.error_label);
        // With both lists empty, the error view shows the empty-history text and no Retry button.
        waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.history_tab_empty), label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.retry).getVisibility());

        // A later fetch fails: the error offers Retry again, and Retry loads the history.
        history = "{\"success\":false,\"message\":\"Try later\"}";
        // A pause and resume is what makes the tab fetch again here.
        controller.pause().resume();
        waitFor(() -> label.getText().toString().equals("Try later"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        // The list is hidden as INVISIBLE, not GONE, while the error shows.
        assertEquals(View.INVISIBLE, list.getVisibility());

        history = "{\"success\":true,\"pending\":[" + APP + "}],\"completed\":[]}";
        activity.findViewById(R.id.retry).performClick();
        // One pending app yields a header plus its row, two items.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    /**
     * Opens PendingActivity with type 1 over a history whose pending list holds only the given ad.
     * It waits until the header and that ad's row are listed.
     */
    private PendingActivity pendingApps(String ad) throws Exception {
        history = "{\"success\":true,\"pending\":[" + ad + "],\"completed\":[]}";
        Intent intent = new Intent(app, PendingActivity.class).putExtra("type", 1);
        final PendingActivity activity = Robolectric.buildActivity(PendingActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycle_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void clickOpen(PendingActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // Position 1 is the ad's row, and position 0 is its header. Idling runs whatever the click
        // posted to the main looper.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.open).performClick();
        idle();
    }

    @Test
    public void screenRecreatedWhileHistoryLoadsListsItAgain() throws Exception {
        history = "{\"success\":true,\"pending\":[" + APP + "}],\"completed\":[]}";
        // The profile reply is held for one second, so the recreate below happens while the first
        // load is still waiting on it.
        profileDelay = 1000;
        ActivityController<AppCompatActivity> controller = mainTab();
        waitFor(() -> requested("op=gui") == 1);
        profileDelay = 0;
        // Later replies come at once, so the recreated screen must still complete its own load and
        // fill the list.
        controller.recreate();
        RecyclerView list = controller.get().findViewById(R.id.recycle_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void openingInstalledAppQueuesOpenedAndReportsOpenAfterDelay() throws Exception {
        // Registers com.a with a launcher activity so a launch intent for it resolves.
        ComponentName main = new ComponentName("com.a", "com.a.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // A retention ad, which the open report below carries as rtn=1.
        PendingActivity activity = pendingApps(APP + ",\"retention\":true,\"retention_active\":true,"
                + "\"retention_coin\":5,\"day_total\":7,\"day_left\":3}");
        // Discards the service starts caused by loading, so the check after the click sees only
        // the start the click caused.
        syncStarted();

        clickOpen(activity);
        assertEquals("com.a", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Opening sets the sync row to status 5 before the open is reported.
        assertEquals(5, rowOf("com.a").getStatus());
        assertTrue(syncStarted());

        // The open is reported only after the wait; an interrupt ends the wait early.
        Thread.sleep(300);
        assertEquals(0, requested("op=open_ad"));
        // Interrupts every thread with a HistoryTabFragment frame on its stack, which includes the
        // thread waiting before the report.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(HistoryTabFragment.class.getName())) thread.interrupt();
            }
        }
        waitFor(() -> requested("op=open_ad") == 1);
        assertEquals(1, requested("rtn=1"));
    }

    @Test
    public void openingMissingAppShowsSnackbarAndUnqualifiedOpensSpin() throws Exception {
        PendingActivity activity = pendingApps(APP + "}");
        clickOpen(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.package_not_found), snackbar.getText().toString());

        activity = pendingApps(APP + ",\"unqualified\":true,\"spin_url\":\"http://s/slots\"}");
        clickOpen(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("spin_page", started.getStringExtra("webview.type.page"));
        assertEquals("http://s/slots", started.getStringExtra("spin_url"));
    }

    @Test
    public void syncServicePostsQueuedRowOnce() throws Exception {
        // Both rows are stamped 1000, with com.a at status 3 and com.c at status 4.
        row("com.a", 3, 1000);
        row("com.c", 4, 1000);
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The service zeroes a row's timestamp once it has posted it, so that is what is awaited.
        waitFor(() -> rowOf("com.a").getTimestamp() == 0);

        // com.a moves from 3 to 4 and is posted once with dt=1000, its timestamp. Since only one
        // op= request went out, the status-4 row for com.c was not posted.
        assertEquals(4, rowOf("com.a").getStatus());
        assertEquals(1, requested("op=post_new_install_data"));
        assertEquals(1, requested("dt=1000"));
        assertEquals(1, requested("op="));

        // A reported row is not sent again.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 2);
        // Gives the second service run 300 ms to send anything before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, requested("op="));
    }

    @Test
    public void alarmReceiverClearsInstalledCacheAndSyncsApps() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("installed_apps", java.util.Collections.singleton("com.x")).commit();
        // An explicit broadcast to the receiver. The update_member_app_list request shows the apps
        // were synced, and the cached set is then gone.
        app.sendBroadcast(new Intent(app, torvito.receiver.InstalledAlarmReceiver.class));
        waitFor(() -> requested("op=update_member_app_list") == 1);

        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet("installed_apps", null));
    }
}
