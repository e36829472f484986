/*
 * Walks the app through one user session and prints each screen it reaches. A local backend is
 * started once for the class. The welcome activity is built, the intent from the Facebook click is
 * run, and its result is handed back to the welcome activity. After that, each screen is opened
 * from the intent the previous one started. Backend answers arrive from background threads, so the
 * steps poll by idling the main looper. texts turns a view tree into an ordered set of visible
 * strings, and both print and settle use it. The only check is that each screen opens.
 */
package torvito;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.moolocker.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import torvito.activity.LoginActivity;
import torvito.stub.BackendServer;

/**
 * Starts the app as a user would meet it, against the backend stand-in, and prints each screen:
 * welcome, Facebook sign-in with a test account, the main screen with its coins, the Offers,
 * History, Redeem and Community tabs, and Settings. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Started before the first test and stopped after the last, so every test in the class shares
     * one server.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // The value is an id, a name and an email, separated by commas; it is set before any
        // activity exists, and print echoes it later.
        System.setProperty("facebook.account", "10001,Test User,test.user@example.com");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        // What the device does: the permissions the app asks for are granted at install.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric denies permissions unless they are granted, so without this call the app
        // would take its permission-denied paths.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Makes Settings.canDrawOverlays report true, as on a device where the user has allowed
        // drawing over other apps.
        ShadowSettings.setCanDrawOverlays(true);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print("Welcome", login.findViewById(android.R.id.content));

        login.findViewById(R.id.login_facebook).performClick();
        // Under Robolectric the click only records the intent it starts and launches nothing, so
        // the sign-in activity is built by hand from that intent.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        opened("Facebook sign-in", signIn);
        // Only onCreate is run, and its result code and intent are then handed to the login
        // activity as an activity result.
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn).create().get();
        print("Sign in (Facebook stand-in)", null, "account: " + System.getProperty("facebook.account"),
                "result: " + (shadowOf(facebook).getResultCode() == Activity.RESULT_OK ? "signed in" : "failed"));
        shadowOf(login).receiveResult(signIn, shadowOf(facebook).getResultCode(),
                shadowOf(facebook).getResultIntent());

        Intent next = null;
        // Polls for up to 20 s, idling the main looper each round, until the login activity starts
        // its next screen; if none is started, next stays null and opened fails.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        opened("main screen", next);
        Activity main = open(next);
        // Waits until the coin view exists and shows text, since the profile arrives from the
        // backend; if the view exists but is still empty after 20 s, an empty count is printed
        // rather than failing.
        TextView coins = null;
        for (long end = System.currentTimeMillis() + 20000; (coins == null || coins.getText().length() == 0)
                && System.currentTimeMillis() < end; ) {
            idle();
            coins = (TextView) main.findViewById(R.id.profile_point);
        }
        opened("coin count", coins);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        print("Main screen (" + main.getClass().getSimpleName() + ")", null,
                "coins: " + coins.getText(), "tabs: " + texts(main.findViewById(R.id.tab_layout)));

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        for (int i : new int[]{1, 2, 0, 3}) {
            tabs.getTabAt(i).select();
            // The fragment is looked up through the pager adapter at the same index as the tab, so
            // tab and page positions must match; the tabs are visited in the fixed order 1, 2, 0,
            // 3.
            Fragment tab = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            opened("tab " + tabs.getTabAt(i).getText(), tab.getView());
            // Settling before printing lets the output include what the tab's background fetch
            // fills in.
            settle(tab.getView());
            print("Tab " + tabs.getTabAt(i).getText() + " (" + tab.getClass().getSimpleName() + ")", tab.getView());
        }

        // clickMenuItem calls the activity's menu handling for that id, and the settings activity
        // it starts is again only recorded.
        shadowOf(main).clickMenuItem(R.id.menu_profile_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        opened("settings", settingsIntent);
        Activity settings = open(settingsIntent);
        settle(settings.findViewById(android.R.id.content));
        print("Settings", settings.findViewById(android.R.id.content));
    }

    /** Starts the activity an intent names, as Android does when the app starts one. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // setup runs the new activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Turns a missing screen into a failure that names it, such as "The coin count did not open."
     */
    private static void opened(String what, Object screen) {
        if (screen == null) {
            throw new AssertionError("The " + what + " did not open.");
        }
    }

    private static void idle() throws InterruptedException {
        // Runs everything already posted to the main looper, then sleeps 20 ms so background
        // threads can post more before the caller's next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Lets background work answer until what the screen shows stops changing for a second. */
    private static void settle(View root) throws InterruptedException {
        // The snapshot starts empty, so the first non-empty round always counts as a change and
        // restarts the quiet timer.
        String last = "";
        long since = System.currentTimeMillis();
        // Example: if the texts change at 0.3 s and at 0.8 s and then stay the same, the method
        // returns shortly after 1.8 s; if they keep changing, it gives up at 15 s without failing.
        for (long end = since + 15000; System.currentTimeMillis() < end; ) {
            idle();
            String now = texts(root).toString();
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 1000) {
                return;
            }
        }
    }

    /**
     * Prints the title and the extra lines, then at most 14 texts from the tree, followed by "..."
     * only when a fifteenth exists.
     */
    private static void print(String title, View root, String... lines) {
        System.out.println("\n=== " + title);
        for (String line : lines) {
            System.out.println("  " + line);
        }
        if (root != null) {
            int n = 0;
            for (String text : texts(root)) {
                if (n++ == 14) {
                    System.out.println("  ...");
                    break;
                }
                System.out.println("  " + text);
            }
        }
    }

    private static Set<String> texts(View root) {
        // LinkedHashSet keeps the order the walk first met each string and drops repeats, so
        // identical labels print once and settle compares ordered snapshots.
        Set<String> out = new LinkedHashSet<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, Set<String> out) {
        // A view that is hidden or gone is skipped together with its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            // A WebView contributes the URL its shadow last loaded, not the page's text.
            out.add("[web page] " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            // A list contributes its row count, so a change in the count also counts as a change
            // for settle.
            out.add("[list of " + ((RecyclerView) v).getAdapter().getItemCount() + " rows]");
        } else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
            // Text longer than 90 characters is cut to its first 87 plus "...", which keeps each
            // line at 90.
            out.add(t.length() > 90 ? t.substring(0, 87) + "..." : t);
        }
        // Children are walked even when the view itself added a line, so the rows a RecyclerView
        // has laid out still contribute their own texts.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
