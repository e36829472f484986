/*
 * Robolectric tests that drive LoginActivity through Facebook, phone, invite-code and start-up
 * flows against a MockWebServer. The dispatcher logs each request into calls and answers it from
 * answers by its op parameter; an op with no answer gets a 500. A test sets account system
 * properties and answers, then launches the activity and clicks a button. signIn then plays the
 * started sign-in screen, and await polls the looper until a snackbar, dialog or started activity
 * appears. setUp and tearDown reset the static flags, permissions and properties that would
 * otherwise leak from one test into the next.
 */
package torvito.signin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import torvito.TestServer;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.database.ProfileTable;
import torvito.service.LockscreenService;
import torvito.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Granted in setUp for every test; the permission-dialog test denies them so that the launch
     * asks for them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    /**
     * Not granted by default, so tapping phone login first requests it (code 4000); tests grant it
     * when they need to go straight to the sign-in screen.
     */
    private static final String SMS = Manifest.permission.RECEIVE_SMS;

    /** The server's answer per request "op"; a request with no answer gets a 500. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order, decoded, as path plus "&" plus body; written on the server's
     * thread while the test thread scans it in call(), hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Used to grant and deny permissions and to read the activities and services the app starts.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String call;
                try {
                    // Joining path and body lets one regex find op whether it is in the query or
                    // the form body, e.g. "/x?op=cr" and "sty=facebook&sid=1001" become
                    // "/x?op=cr&sty=facebook&sid=1001"; decoding lets tests match "@" and "+"
                    // literally.
                    call = URLDecoder.decode(request.getPath() + "&" + request.getBody().readUtf8(), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java runtime must support, so this only wraps the
                    // checked exception.
                    throw new IllegalStateException(e);
                }
                calls.add(call);
                // Takes the first op after "?" or "&"; \w+ stops at the next "&", so "op=cr&sty=…"
                // yields "cr".
                java.util.regex.Matcher op = java.util.regex.Pattern.compile("[?&]op=(\\w+)").matcher(call);
                // A request with no op, or an op the test gave no answer for, gets a null body and
                // so a 500.
                String body = op.find() ? answers.get(op.group(1)) : null;
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        // Static flag; cleared so that a lockscreen start in an earlier test cannot hide whether
        // this one starts it.
        App.lockscreenServiceStarted = false;
        app.grantPermissions(PERMISSIONS);
        // With overlays allowed, launch does not divert to the overlay settings screen; the
        // permission-dialog test turns this off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
        // System properties and Config flags are static and outlive the test, so a leftover
        // account or debug flag would change the next test's flow.
        System.clearProperty("facebook.account");
        System.clearProperty("accountkit.account");
        Config.loggingEnabled = false;
        Config.referralDetailsEnabled = false;
        Config.phoneSwitchEnabled = false;
    }

    private static LoginActivity launch() {
        // A launcher intent, as the home screen would send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and makes the activity visible before returning it.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Runs the sign-in screen the app started for a result, as Android would; gives its request code. */
    private static int signIn(Activity a) throws Exception {
        // Consumes the next activity started for result; only what that screen sets during create
        // is passed back, since it is never started or resumed.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).create().get();
        shadowOf(a).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return started.requestCode;
    }

    /**
     * Each round advances the main looper by 10 ms and sleeps 10 ms of real time, so work on
     * server and background threads can finish; 500 rounds give about 5 s before the final assert
     * fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search of the view tree for a snackbar text view whose text matches exactly;
     * other text views with the same text do not count.
     */
    private static boolean shows(View v, String text) {
        if (v.getId() == android.support.design.R.id.snackbar_text && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void awaitSnackbar(Activity a, String text) throws InterruptedException {
        await(() -> shows(a.getWindow().getDecorView(), text));
    }

    /**
     * Drops started activities of other classes, or with no component, until the wanted one is at
     * the head; it is then taken off the queue and returned.
     */
    private Intent awaitStarted(Class<?> activity) throws InterruptedException {
        await(() -> {
            Intent next;
            while ((next = app.peekNextStartedActivity()) != null && (next.getComponent() == null
                    || !next.getComponent().getClassName().equals(activity.getName()))) {
                app.getNextStartedActivity();
            }
            return next != null;
        });
        return app.getNextStartedActivity();
    }

    /**
     * Drains the whole started-activity queue and fails on any intent for ProfileActivity.
     */
    private void assertMainScreenNotOpened() {
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(ProfileActivity.class.getName()));
        }
    }

    /**
     * The view id tells the dialogs apart: the email, invitation and phone-switch dialogs are each
     * awaited by their own field.
     */
    private static AlertDialog awaitDialog(int viewId) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the last matching request, or null if none. The "op=X&" or trailing "op=X" match
     * keeps "cr" from matching "op=crx". Taking the last one lets a test that logs in twice check
     * the second request.
     */
    private String call(String op) {
        String found = null;
        for (String c : calls) {
            if (c.contains("op=" + op + "&") || c.endsWith("op=" + op)) {
                found = c;
            }
        }
        return found;
    }

    private void enterInviteCode(LoginActivity a, String code) throws InterruptedException {
        // Opens the invite dialog, fills in its field and confirms; an empty code is allowed so
        // tests can check it is rejected.
        a.findViewById(R.id.login_invite).performClick();
        AlertDialog dialog = awaitDialog(R.id.editText_invitation);
        ((EditText) dialog.findViewById(R.id.editText_invitation)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void facebookLoginSavesMemberAndOpensMainScreen() throws Exception {
        // The test expects the first field back as sid and the third as em in the "cr" request.
        System.setProperty("facebook.account", "1001,Ann Lee,ann@example.com");
        answers.put("cr", "{\"success\":true,\"id\":42}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        Intent next = awaitStarted(ProfileActivity.class);
        // The main screen must clear the task, so back cannot return to login.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The test expects the new member as row 1 of a fresh table, with the server's id and this
        // device's Android id.
        MemberTable member = MemberTable.findById(MemberTable.class, 1);
        assertEquals(42, member.getMid());
        assertEquals(Utils.getAndroidId(a), member.getDeviceId());
        assertTrue(ProfileBackend.isLoggedIn());
        String login = call("cr");
        assertTrue(login, login.contains("sty=facebook") && login.contains("sid=1001") && login.contains("em=ann@example.com"));
    }

    @Test
    public void facebookMemberWithoutEmailRegistersThroughEmailDialog() throws Exception {
        // With no email field, the failed "cr" must lead to the email dialog instead of an error.
        System.setProperty("facebook.account", "1002,Bo");
        answers.put("cr", "{\"success\":false}");
        answers.put("reg", "{\"success\":true,\"id\":43}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        AlertDialog dialog = awaitDialog(R.id.email);
        EditText email = (EditText) dialog.findViewById(R.id.email);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK stays disabled until the address is complete; "bo@" is still rejected.
        assertFalse(ok.isEnabled());
        email.setText("bo@");
        assertFalse(ok.isEnabled());
        email.setText("bo@example.com");
        assertTrue(ok.isEnabled());
        ok.performClick();

        awaitStarted(ProfileActivity.class);
        String register = call("reg");
        assertTrue(register, register.contains("em=bo@example.com") && register.contains("rt=fb") && register.contains("sid=1002"));
        assertEquals(43, MemberTable.findById(MemberTable.class, 1).getMid());
    }

    @Test
    public void promptEmailAsksForAddressAndLogsInAgain() throws Exception {
        System.setProperty("facebook.account", "1003,Cy,cy@example.com");
        // A successful login can still ask for an email through prompt_email.
        answers.put("cr", "{\"success\":true,\"id\":44,\"prompt_email\":true}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        AlertDialog dialog = awaitDialog(R.id.email);
        // The answer is swapped before confirming, so the second "cr" succeeds; call("cr") then
        // returns that second request.
        answers.put("cr", "{\"success\":true,\"id\":44}");
        ((EditText) dialog.findViewById(R.id.email)).setText("cy2@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitStarted(ProfileActivity.class);
        assertTrue(call("cr").contains("em=cy2@example.com"));
        // Re-login after the prompt must not go through registration.
        assertNull(call("reg"));
    }

    @Test
    public void phoneLoginAsksSmsPermissionThenRegistersNewMember() throws Exception {
        System.setProperty("accountkit.account", "2001,+15550100");
        answers.put("cr", "{\"success\":false}");
        answers.put("reg", "{\"success\":true,\"id\":45}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_mobile).performClick();
        // The permission request shows up as an activity started for result with code 4000;
        // nothing else is started until it is answered.
        assertEquals(4000, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        app.grantPermissions(SMS);
        a.onRequestPermissionsResult(4000, new String[]{SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the phone sign-in screen is started with request code
        // 1111.
        assertEquals(1111, signIn(a));

        awaitStarted(ProfileActivity.class);
        String login = call("cr");
        assertTrue(login, login.contains("sty=accountkit") && login.contains("phn=+15550100") && login.contains("sid=2001"));
        assertTrue(call("reg").contains("rt=ak"));
        // Registering a new member also sets this preference to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(LoginActivity.registeredKey, false));
    }

    @Test
    public void failedSignInsShowTheirError() throws Exception {
        // No account properties are set, so both sign-ins fail at the sign-in screen and no "cr"
        // request is ever sent.
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);
        awaitSnackbar(a, "error:No Facebook account is signed in on this device.");

        // Granting SMS first makes the phone button go straight to the sign-in screen.
        app.grantPermissions(SMS);
        LoginActivity b = launch();
        b.findViewById(R.id.login_mobile).performClick();
        signIn(b);
        awaitSnackbar(b, "Account KitThe login is not valid");
        assertNull(call("cr"));
    }

    @Test
    public void bannedMemberSeesTheReason() throws Exception {
        System.setProperty("facebook.account", "1005,Ed,ed@example.com");
        // The ban reason is read from the em field of reason.
        answers.put("cr", "{\"success\":false,\"banned\":true,\"reason\":{\"em\":\"Banned for fraud\"}}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        awaitSnackbar(a, "Banned for fraud");
        assertNull(call("reg"));
        assertMainScreenNotOpened();
    }

    @Test
    public void serverErrorOnLoginShowsMessage() throws Exception {
        // No answer is set for "cr", so the dispatcher's 500 must surface as the network error and
        // nothing is saved.
        System.setProperty("facebook.account", "1006,Fay,fay@example.com");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        awaitSnackbar(a, Result.getMessage(Error.NETWORK));
        assertEquals(0, MemberTable.count(MemberTable.class));
    }

    @Test
    public void memberOfAnotherDeviceIsLoggedOut() throws Exception {
        // A member saved with another device id before login.
        MemberTable other = new MemberTable();
        other.setMid(7);
        other.setDeviceId("another-device");
        other.save();
        System.setProperty("facebook.account", "1007,Gus,gus@example.com");
        answers.put("cr", "{\"success\":true,\"id\":46}");
        answers.put("lo", "{\"success\":true}");
        LoginActivity a = launch();
        a.findViewById(R.id.login_facebook).performClick();
        signIn(a);

        awaitSnackbar(a, a.getString(R.string.banned_message));
        await(() -> call("lo") != null);
        // After the logout call, the table still holds one member, and the main screen is not
        // opened.
        assertEquals(1, MemberTable.count(MemberTable.class));
        assertMainScreenNotOpened();
    }

    @Test
    public void inviteCodeIsCheckedAndReferralShown() throws Exception {
        // Turned on so the referral details are shown; tearDown turns it off.
        Config.referralDetailsEnabled = true;
        answers.put("civ", "{\"success\":true,\"fullname\":\"Eve\",\"coin\":\"50\",\"avatar\":\"http://img.example/eve.png\"}");
        LoginActivity a = launch();
        // An empty code is refused before any request is sent.
        enterInviteCode(a, "");
        awaitSnackbar(a, a.getString(R.string.invite_code_cannot_empty));
        assertNull(call("civ"));

        enterInviteCode(a, "EVE50");
        // A valid code swaps the login and invite controls for the referral panel, filled from
        // fullname and coin.
        await(() -> a.findViewById(R.id.referral_container).getVisibility() == View.VISIBLE);
        assertTrue(call("civ").contains("ivc=EVE50"));
        assertEquals(View.GONE, a.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.login_invite).getVisibility());
        assertEquals(a.getString(R.string.login_referral_title, "Eve", "50"),
                ((TextView) a.findViewById(R.id.referral_title)).getText().toString());
    }

    @Test
    public void referralBroadcastChecksItsCode() throws Exception {
        answers.put("civ", "{\"success\":false}");
        LoginActivity a = launch();
        // A referral broadcast with an ivc extra is checked the same way as a typed code; a failed
        // check leaves the login controls visible.
        a.sendBroadcast(new Intent("login.referral.received").putExtra("ivc", "BAD1"));

        awaitSnackbar(a, a.getString(R.string.invite_code_not_valid));
        assertTrue(call("civ").contains("ivc=BAD1"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_container).getVisibility());
    }

    @Test
    public void permissionDialogAsksPermissionsAndStartsLockscreen() throws Exception {
        // With permissions denied and overlays not allowed, launch shows the permission dialog at
        // once.
        app.denyPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(false);
        LoginActivity a = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1000, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Nothing starts before the permissions are granted.
        assertNull(app.getNextStartedService());

        app.grantPermissions(PERMISSIONS);
        // 0 is PERMISSION_GRANTED for each of the three permissions.
        a.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{0, 0, 0});
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // After the permissions, overlay access is requested with code 2, and the service still
        // waits.
        assertEquals(2, overlay.requestCode);
        assertNull(app.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Only an OK result with overlays allowed starts LockscreenService, with is_start_service
        // set.
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        Intent service = app.getNextStartedService();
        assertEquals(LockscreenService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("is_start_service", false));
    }

    @Test
    public void vpnDialogClosesTheApp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // An active, connected VPN network makes launch show the VPN dialog, whose OK button
        // finishes the activity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        LoginActivity a = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.vpn_dialog_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void debugDialogOnLogoWhenLoggingIsOn() throws Exception {
        LoginActivity a = launch();
        // With logging off, tapping the logo shows no dialog.
        a.findViewById(R.id.login_splash_logo).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        Config.loggingEnabled = true;
        a.findViewById(R.id.login_splash_logo).performClick();
        // With logging on, the logo opens the debug dialog; its phone switch writes
        // Config.phoneSwitchEnabled directly.
        AlertDialog dialog = awaitDialog(R.id.phone_switch);
        ((SwitchCompat) dialog.findViewById(R.id.phone_switch)).setChecked(true);
        assertTrue(Config.phoneSwitchEnabled);
    }

    @Test
    public void signedInMemberGoesStraightToMainScreen() throws Exception {
        // A stored profile plus updateLoggedIn counts as signed in, so launch starts
        // ProfileActivity first, before any login UI.
        ProfileTable profile = new ProfileTable();
        profile.setUid(42);
        profile.setJson("{}");
        profile.save();
        ProfileBackend.updateLoggedIn();
        launch();
        assertEquals(ProfileActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
