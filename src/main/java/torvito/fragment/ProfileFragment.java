/*
 * Hosts the signed-in user's profile screen: a toolbar with the coin balance, four tabbed pages in
 * a ViewPager, and the lifecycle, network and logout flow behind them. Each resume runs the notice
 * fetch through BackgroundWorker; its result either blocks an emulator, asks the user to uninstall
 * a listed app, or triggers the profile fetch. The profile result then feeds the coin display,
 * Intercom, OneSignal and ad tracking, or forces a delayed logout when the server rejects it. A
 * local broadcast starts a server logout, and its success clears every local session trace and
 * restarts at LoginActivity.
 */
package torvito.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.AdBackend;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.common.FacebookAccountKit;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.dialog.DebugDialog;
import torvito.receiver.InstalledAlarmReceiver;
import torvito.service.LockscreenService;
import torvito.service.SyncService;
import torvito.util.EmulatorUtil;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.torvito.TorvitoAdTrackingService;
import com.moolocker.R;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the BackgroundWorker callback for every task key it starts, so doInBackground and
 * onPostExecute switch on the same key strings. It also receives update-check, ad-tracking and
 * tab-selection events.
 */
public class ProfileFragment extends Fragment implements TabLayout.OnTabSelectedListener, View.OnClickListener,
        Update.Listener, BackgroundWorker.Callbacks, TorvitoAdTrackingService.Listener {
    /**
     * Extra key read by WebviewActivity; the home button sends it with the value "faq.page".
     */
    public static final String ARG_WEBVIEW_TYPE = "webview.type.page";
    public static final String ARG_REFRESH_REDEEM_PAGE = "refresh_redeem_page";
    /**
     * Request code shared by scheduleInstalledAlarm and cancelInstalledAlarm, so both address the
     * same PendingIntent.
     */
    private static final int REQUEST_INSTALLED_ALARM = 111111;
    /**
     * Static, so it is shared by all instances. It is set in onAttach only when the host
     * implements Listener, and cleared in onDestroy.
     */
    private static Listener hostListener;
    private BackgroundWorker backgroundWorker;
    private ProfileBackend profileBackend;
    private AdBackend adBackend;
    private NoticeBackend noticeBackend;
    private LoginBackend loginBackend;
    private RelativeLayout container;
    private ProgressDialog progressDialog;
    private TabLayout tabLayout;
    private ProgressBar coinProgressBar;
    private ImageView coinImage;
    private ViewPager viewPager;
    private TextView profilePointText;
    private Handler handler = new Handler();
    private String playStoreUrl;
    private String fallbackPlayStoreUrl;
    private NoticeResponse noticeResponse;
    private SharedPreferences preferences;
    private boolean intercomRegistered = false;
    private ProfileAdapter profileAdapter;
    private BroadcastReceiver logoutReceiver;
    /**
     * True from the logout broadcast until the logout task fails; while set, onResume skips its
     * tab switching and fetches.
     */
    private boolean loggingOut = false;
    /**
     * Set only when this instance schedules the alarm or looks one up in cancelInstalledAlarm.
     */
    private PendingIntent alarmIntent;
    /**
     * Last parsed coin count, used to compute the change between two displays; 0 means there is no
     * baseline yet.
     */
    private int lastCoinCount;
    /**
     * Read from the arguments in onCreate; nothing else in this class reads it.
     */
    private boolean refreshRedeemPage = false;
    /**
     * Static last profile response from the server, stored whether or not it reports success.
     * getProfile exposes it to other classes.
     */
    private static ProfileResponse currentProfile;

    /**
     * Null arguments are replaced by an empty Bundle, so getArguments() is never null for
     * instances built here.
     */
    public static ProfileFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        ProfileFragment f = new ProfileFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds or reuses the four backends and registers the logout receiver. onDestroy undoes both,
     * so the two methods must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        Analytics.trackScreen(getClass().getSimpleName(), new LinkedHashMap<String, String>());

        backgroundWorker = new BackgroundWorker(getActivity());
        // Reuses a backend already stored in the worker under this key, and creates and stores one
        // only when none is there. The same pattern follows for the other three keys, and
        // onDestroy removes all four keys.
        profileBackend = (ProfileBackend) backgroundWorker.get("profile_backend");
        if (profileBackend == null) {
            profileBackend = new ProfileBackend(getContext());
            backgroundWorker.put("profile_backend", profileBackend);
        }

        adBackend = (AdBackend) backgroundWorker.get("profile_ad_backend");
        if (adBackend == null) {
            adBackend = new AdBackend();
            backgroundWorker.put("profile_ad_backend", adBackend);
        }

        noticeBackend = (NoticeBackend) backgroundWorker.get("profile_notice_backend");
        if( noticeBackend == null) {
            noticeBackend = new NoticeBackend();
            backgroundWorker.put("profile_notice_backend", noticeBackend);
        }

        loginBackend = (LoginBackend) backgroundWorker.get("profile_fragment_backend");
        if(loginBackend == null){
            loginBackend = new LoginBackend();
            backgroundWorker.put("profile_fragment_backend", loginBackend);
        }

        // Defaults to false when the argument is absent.
        Bundle bundle = getArguments();
        if (bundle != null) {
            refreshRedeemPage = bundle.getBoolean(ARG_REFRESH_REDEEM_PAGE, false);
        }

        // Runs the server logout in the background and shows a non-cancelable spinner.
        // onPostExecute("login_backend.logout") either finishes the logout or dismisses the
        // spinner.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggingOut = true;
                // Null arguments; this key reaches loginBackend.logout() in doInBackground.
                backgroundWorker.execute("login_backend.logout", null, ProfileFragment.this);
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.log_out));
                progressDialog.show();
            }
        };

        // The action string must match what the sender broadcasts exactly; it is unregistered in
        // onDestroy with the same receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(logoutReceiver, new IntentFilter("setting_activit_logout"));
    }

    /**
     * Casts the host to AppCompatActivity, so this fragment only works inside one. The toolbar
     * becomes the action bar, with its title hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        this.container = (RelativeLayout) view.findViewById(R.id.container);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.profile_toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if( actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        profilePointText = (TextView) view.findViewById(R.id.profile_point);

        coinProgressBar = (ProgressBar) view.findViewById(R.id.profile_coin_progress_bar);
        // The spinner stays up until a cached or fetched profile arrives, or the fetch fails.
        coinProgressBar.setVisibility(View.VISIBLE);

        coinImage = (ImageView) view.findViewById(R.id.coin);

        return view;
    }

    /**
     * Wires the tabs to the pager, picks the start page and schedules the daily alarm.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the application context, so preferences can be read even when this fragment is
        // detached.
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        profileAdapter = new ProfileAdapter(getChildFragmentManager());

        viewPager.setAdapter(profileAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Deferred to a post so the tab views created by setupWithViewPager exist. The TabLayout's
        // first child holds one view per tab, each in a LinearLayout.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

                //give every tab the same share of the width
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tab = slidingTabStrip.getChildAt(i);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    layoutParams.weight = 1;
                    tab.setLayoutParams(layoutParams);
                }
            }
        });
        // "profile.first" defaults to true, so the pager stays on page 0 until something stores
        // false for it.
        if (!preferences.getBoolean("profile.first", true)) {
            //Go to offer tab
            viewPager.setCurrentItem(1, true);
        }
        // With four pages (redeem, offer, history, community, as mapped in onResume), a limit of 3
        // keeps every page created whichever one is shown.
        viewPager.setOffscreenPageLimit(3);
        // The page listener moves the tab indicator when swiping, and onTabSelected moves the
        // pager when tapping, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);
        // Runs on every view creation; the alarm is only created when no matching PendingIntent
        // already exists.
        scheduleInstalledAlarm();
    }

    /**
     * Picks the tab requested by ProfileActivity flags, then starts the notice fetch that leads to
     * the profile fetch.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!loggingOut) {
            // The redeem and history flags are one-shot and reset once used. If both are set, only
            // redeem is applied and history stays pending for the next resume.
            if (ProfileActivity.shouldOpenRedeem) {
                viewPager.setCurrentItem(0, true);
                ProfileActivity.shouldOpenRedeem = false;
            } else if (ProfileActivity.shouldOpenHistory) {
                viewPager.setCurrentItem(2, true);
                ProfileActivity.shouldOpenHistory = false;
            }

            // Applied after the flags, so it wins. For example, shouldOpenRedeem plus "history"
            // ends on page 2. It is not cleared here, and unknown values leave the page as is.
            if (ProfileActivity.pendingViewPagerPage != null && !ProfileActivity.pendingViewPagerPage.isEmpty()) {
                switch (ProfileActivity.pendingViewPagerPage) {
                    case "redeem":
                        viewPager.setCurrentItem(0, true);
                        break;
                    case "offer":
                        viewPager.setCurrentItem(1, true);
                        break;
                    case "history":
                        viewPager.setCurrentItem(2, true);
                        break;
                    case "community":
                        viewPager.setCurrentItem(3, true);
                        break;
                }
            }

            getActivity().invalidateOptionsMenu();

            // Fresh notice is fetched in the background, while the cached copy below starts an
            // update check right away.
            backgroundWorker.execute("profile_backend.get_notice", null, this);
            noticeResponse = NoticeBackend.getCachedNotice();
            if (noticeResponse != null) {
                Update.check(getContext(), noticeResponse, this);
            }

            // The debug dialog on the coin image is only wired when logging is on and a host is
            // listening; onPause unwires it.
            if (hostListener != null) {
                if (coinImage != null) {
                    if (Config.loggingEnabled) {
                        coinImage.setOnClickListener(this);
                    }
                }
                hostListener.onProfileReady();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A logout spinner still showing is canceled when the fragment pauses.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (coinImage != null) {
            if (Config.loggingEnabled) {
                coinImage.setOnClickListener(null);
            }
        }
    }

    /**
     * Removes the worker entries created in onCreate, drops pending delayed runnables (including a
     * scheduled logout), and detaches listeners and the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        backgroundWorker.remove("profile_backend");
        backgroundWorker.remove("profile_ad_backend");
        backgroundWorker.remove("profile_notice_backend");
        backgroundWorker.remove("profile_fragment_backend");

        // Clearing the static listener here also clears it for any other live instance.
        hostListener = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        tabLayout.setOnTabSelectedListener(null);
        viewPager.clearOnPageChangeListeners();
        Update.reset();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logoutReceiver);
        profileAdapter.clearFragments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            hostListener = (Listener) context;
        }
    }

    /**
     * Settings opens only with a context. The home button opens the web view on the FAQ page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_profile_settings:
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), SettingsActivity.class);
                    startActivity(intent);
                }
                break;
            case android.R.id.home:
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra(ARG_WEBVIEW_TYPE, "faq.page");
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from repeated inflation from piling up across
        // invalidateOptionsMenu calls.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
    }

    /**
     * Tears down every local trace of the session: social logins, cached profile, push tag and
     * subscription, services, cookies, Intercom, the daily alarm and stored flags. It then opens
     * LoginActivity with flags that clear the current task, so back cannot return here.
     */
    private void logout() {
        Facebook.logout();
        ProfileBackend.clearProfile();
        ProfileBackend.setLoggedIn(false);
        OneSignal.deleteTag("member_id");
        OneSignal.setSubscription(false);
        stopLockscreenService();
        stopSyncService();
        Http.clearCookies();
        resetIntercom();
        cancelInstalledAlarm();
        FacebookAccountKit.logOut();

        // "INTERCOM_REGISTERED" is removed so the next user is registered with Intercom again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("INTERCOM_REGISTERED");
        editor.remove("update_response");
        editor.apply();

        Intent intent = new Intent(getContext(), LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fb_interstitial", true);
        intent.putExtras(bundle);
        // NEW_TASK with CLEAR_TASK replaces the whole task stack with LoginActivity. The
        // "fb_interstitial" extra is passed to it as true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public static void stopLockscreenService() {
        // Acts only while App.lockscreenServiceStarted is true, and resets it before stopping the
        // service. Being static, it can be called without a fragment instance.
        if (App.lockscreenServiceStarted) {
            Intent intent = new Intent(App.getInstance(), LockscreenService.class);
            intent.putExtra("is_start_service", false);
            App.lockscreenServiceStarted = false;
            App.getInstance().stopService(intent);
        }
    }

    /**
     * Needs an attached context; it is called from logout().
     */
    private void stopSyncService() {
        getContext().stopService(new Intent(getContext(), SyncService.class));
    }

    /**
     * Non-cancelable dialog. OK finishes the host activity unless the notice allows emulators, in
     * which case the dialog only closes and no profile fetch follows from this notice.
     */
    private void showEmulatorDialog(final NoticeResponse notice) {
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.emulatr_dialog_title))
                .setMessage(getResources().getString(R.string.emulator_dialog_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!notice.allow_emulator) {
                            getActivity().finish();
                        }
                    }
                })
                .show();
    }

    /**
     * May be null before the first fetch, or hold an unsuccessful response.
     */
    public static ProfileResponse getProfile() {
        return currentProfile;
    }

    /**
     * Re-enables the push subscription and tags the device with the user id as text, for example
     * uid 42 gives tag "42". logout() deletes the tag.
     */
    private void saveMemberIdentity(ProfileResponse response) {
        OneSignal.setSubscription(true);
        OneSignal.sendTag("member_id", response.profile.uid + "");
    }

    /**
     * Shows the text as given, then parses it with UK grouping, so "1,500" becomes 1500. With a
     * baseline of 1000, a rise to 1500 logs a purchase of 0.5 USD (500 / 1000). A fall to 1200
     * logs 300 spent credits. The first reading, or one after a count of 0, only sets the
     * baseline. Unparseable text leaves the baseline unchanged.
     */
    private void updateCoinDisplay(String coin){
        profilePointText.setText(coin);
        if (coin != null) {
            try {
                int count = NumberFormat.getNumberInstance(Locale.UK).parse(coin).intValue();
                // Zero is treated as "no baseline", so a real balance of 0 also skips the next
                // comparison.
                if (lastCoinCount != 0) {
                    int increment = count - lastCoinCount;
                    if (increment > 0) {
                        Analytics.getFacebookLogger().logPurchase(BigDecimal.valueOf((float)increment / 1000.0), Currency.getInstance("USD"));
                    }
                    int decrement = lastCoinCount - count;
                    if (decrement > 0) {
                        Analytics.getFacebookLogger().logEvent("fb_mobile_spent_credits", decrement);
                    }
                }
                lastCoinCount = count;
            } catch (ParseException ignored) {
            }
        }
    }

    /**
     * Also nulls the field, so a later call is a no-op.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Registers the user with Intercom once, tracked by the "INTERCOM_REGISTERED" preference. On
     * every call it pushes fresh custom attributes.
     */
    private void updateIntercomUser(final Profile profile) {
        if (getContext() == null) {
            return;
        }

        // The stored flag overrides the field; if preferences are not ready yet, the field's own
        // value decides.
        if(preferences != null)
            intercomRegistered = preferences.getBoolean("INTERCOM_REGISTERED", false);

        // Registration runs off the main thread. The flag is saved in onPostExecute only when
        // preferences exist, so a missing preferences object means registering again next time.
        if(!intercomRegistered) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Map<String, Object> userAttributes = new HashMap<>();
                    userAttributes.put("name", profile.u_name);

                    Intercom.client().registerIdentifiedUser(
                            new Registration()
                                    .withUserId(String.valueOf(profile.uid))
                                    .withEmail(profile.u_mail)
                                    .withUserAttributes(userAttributes));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if(preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("INTERCOM_REGISTERED", true).apply();
                        intercomRegistered = true;
                    }
                }
            }.execute(null, null, null);
        }

        // A coin value that cannot be parsed skips the whole attribute update, not just the coins
        // entry.
        try {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> customAttributes = new HashMap<>();

            int coinsValue = NumberFormat.getNumberInstance(Locale.UK).parse(profile.coin).intValue();
            customAttributes.put("package", Utils.getPackageName());
            customAttributes.put("coins", coinsValue);
            customAttributes.put("language", Utils.getLanguageId());
            customAttributes.put("profile", (Config.useTestAnalyticsId ? "http://test-admin.example/admin/?ty=profile&mid=" : "http://admin.example/admin/?ty=profile&mid=") + profile.uid + "&sid=" + profile.sid);
            // An empty profile geo falls back to the device country code; a null geo is not
            // handled here.
            customAttributes.put("location", profile.geo.isEmpty() ? Utils.getCountryCode() : profile.geo);
            customAttributes.put("impressions", profile.stats != null ? profile.stats.impression : "");
            customAttributes.put("clicks", profile.stats != null ? profile.stats.click : "");
            customAttributes.put("register_at", profile.joined);

            map.put("custom_attributes", customAttributes);
            map.put("email", profile.u_mail);

            Intercom.client().updateUser(map);

        } catch (ParseException ignored) {
        }
    }

    /**
     * Any exception from the Intercom client is swallowed, so logout and the profile flow
     * continue.
     */
    private void resetIntercom(){
        try{
            Intercom.client().reset();
        }catch (Exception ignored) {}
    }

    // schedules the daily installed-apps alarm unless it is already pending
    private void scheduleInstalledAlarm(){
        Intent intent = new Intent(getContext(), InstalledAlarmReceiver.class);

        // FLAG_NO_CREATE returns null when no PendingIntent with this request code and intent
        // exists, which is the only case that schedules.
        boolean alarmUp = (PendingIntent.getBroadcast(getContext(), REQUEST_INSTALLED_ALARM,
                intent, PendingIntent.FLAG_NO_CREATE) != null);

        if(!alarmUp){
            AlarmManager alarmManager   = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            Calendar calendar           = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the minute is set, so the first trigger is minute 1 of the current hour with
            // current seconds. At 14:37 it is 14:01, already past, so AlarmManager delivers it
            // right away and then daily.
            calendar.set(Calendar.MINUTE, 1);

            // FLAG_UPDATE_CURRENT creates the PendingIntent that the NO_CREATE lookups in this
            // class later find.
            alarmIntent = PendingIntent.getBroadcast(getContext(), REQUEST_INSTALLED_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        }
    }

    private void cancelInstalledAlarm(){
        // alarmIntent is set only when this instance scheduled the alarm itself. When
        // scheduleInstalledAlarm found one already pending, the pending one is looked up here.
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getBroadcast(getContext(), REQUEST_INSTALLED_ALARM,
                    new Intent(getContext(), InstalledAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        }
        if(alarmIntent != null){
            AlarmManager alarmManager   = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Null-checked because it can be called before onCreate has built the worker.
     */
    public void reloadProfile(){
        if (backgroundWorker != null)
            backgroundWorker.execute("profile_backend.get_item", null, this);
    }

    /**
     * Only the coin image is handled; it opens the debug dialog, which is wired only when logging
     * is on.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.coin) {
            DebugDialog dialog = DebugDialog.newInstance(null);
            dialog.show(getChildFragmentManager(), "debug");
        }
    }

    /**
     * Runs on the worker's background thread and maps each task key to a backend call. Unknown
     * keys return null.
     */
    @Override
    public Result doInBackground(String task, Bundle arguments) {
        switch (task) {
            case "profile_backend.get_item":
                // Before the network call, a cached successful profile is posted to the main
                // thread so the balance shows immediately. The fetched result later passes through
                // updateCoinDisplay again.
                final ProfileResponse response = ProfileBackend.getCachedProfile();
                if (response != null && response.success) {
                    // Views may only be touched on the main thread, so the update is posted to the
                    // main looper.
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if(response.profile != null) {
                                updateCoinDisplay(response.profile.coin);
                                coinProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                return profileBackend.fetchProfile(arguments);
            case "profile_backend.get_all_ads":
                return adBackend.fetchAllAds(getContext());
            case "profile_backend.get_notice":
                return noticeBackend.fetchNotice(arguments);
            case "profile_backend.check_play_store":
                return noticeBackend.checkPlayStore();
            case "login_backend.logout":
                return loginBackend.logout();
            default:
                return null;
        }
    }

    /**
     * Handles each finished task on the main thread, keyed by the same strings doInBackground
     * uses.
     */
    @Override
    public void onPostExecute(String task, Result result) {
        switch(task){
            case "profile_backend.get_item":
                if (result.isSuccess()) {
                    // Page 1 is the offer tab; its offers are refreshed on any successful fetch,
                    // even when the profile reports failure.
                    Fragment fragment = profileAdapter.getItem(1);
                    if (fragment instanceof OfferTabFragment) {
                        ((OfferTabFragment) fragment).refreshOffers();
                    }
                    currentProfile = (ProfileResponse) result.getData();
                    if (currentProfile != null) {
                        if (currentProfile.success) {
                            // When logging is on, Intercom is always updated, whatever the
                            // profile's intercom setting.
                            if (!Config.loggingEnabled && !currentProfile.profile.intercom) {
                                resetIntercom(); // clear Intercom data when logging is off and the profile has Intercom disabled
                            } else {
                                updateIntercomUser(currentProfile.profile);
                            }
                            // Marks history for reload so the history tab picks up the new state.
                            HistoryTabFragment.setRefreshPending(true);
                            try {
                                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
                                // Both values use UK grouping. For example, coin "1,200" against
                                // referrer coin "1,000" starts ad tracking. If either fails to
                                // parse, neither tracking nor the listener is set, but the coin
                                // display still updates below.
                                int coin = numberFormat.parse(currentProfile.profile.coin).intValue();
                                int referrerCoin = numberFormat.parse(currentProfile.profile.default_referrer_coin).intValue();
                                if (coin >= referrerCoin) {
                                    if (getContext() != null)
                                        Ad.maybeStartAdTracking(getContext(), false);
                                }
                                // Registers this fragment for onTorvitoComplete and
                                // onTorvitoError.
                                TorvitoAdTrackingService.setServiceListener(this);
                            } catch (ParseException ignored) {
                            }
                            updateCoinDisplay(currentProfile.profile.coin);
                            saveMemberIdentity(currentProfile);
                        } else {
                            // The server rejected the profile: its message stays on screen, and
                            // logout follows after five seconds unless onDestroy clears the
                            // handler first.
                            Snackbar.make(container, currentProfile.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            }, 5000);
                        }
                    }
                } else {
                    // A failed request offers a retry that reruns the same task key; the snackbar
                    // stays until acted on.
                    if (getContext() != null) {
                        Snackbar.make(container, result.getErrorMessage(), Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backgroundWorker.execute("profile_backend.get_item", null, ProfileFragment.this);
                            }
                        }).show();
                    }
                }
                // Hidden in every branch of this task, including failure, so the spinner never
                // stays after a fetch completes.
                coinProgressBar.setVisibility(View.GONE);
                break;
            case "profile_backend.get_notice":
                if (result.isSuccess()) {
                    noticeResponse = (NoticeResponse) result.getData();
                    if (noticeResponse != null) {
                        // On an emulator, outside test analytics mode, the dialog replaces the
                        // profile fetch entirely.
                        if (EmulatorUtil.isEmulator() && !Config.useTestAnalyticsId) {
                            showEmulatorDialog(noticeResponse);
                        } else {
                            if (noticeResponse.uninstall != null)  {
                                // Only the first installed package from the list gets a dialog,
                                // and the return skips the profile fetch.
                                for (String packageName : noticeResponse.uninstall) {
                                    if (Utils.isAppInstalled(packageName)) {
                                        Update.showUninstallDialog(getContext(), packageName);
                                        return;
                                    }
                                }
                            }
                            // The profile is fetched only after the notice passed both checks. A
                            // failed notice fetch or a null notice starts no profile fetch from
                            // here.
                            backgroundWorker.execute("profile_backend.get_item", null, this);
                        }
                    }
                }
                break;
            case "profile_backend.check_play_store":
                // Picks the primary store URL when the check response reports success, else the
                // fallback, then opens it with ACTION_VIEW.
                String url = (((Response) result.getData()).success) ?
                        playStoreUrl : fallbackPlayStoreUrl;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case "login_backend.logout":
                // Local teardown only happens after the server confirms logout.
                if(result.isSuccess()){
                    logout();
                }else{
                    // In this branch the result is never successful, so the snackbar always shows
                    // the logout error text, and the user stays marked as logged in.
                    loggingOut = false;
                    dismissProgressDialog();
                    Utils.showSnackbar(result.isSuccess() ?  ResourcesUtil.getString(R.string.logout_success) :  ResourcesUtil.getString(R.string.logout_error), container);
                    ProfileBackend.setLoggedIn(!result.isSuccess());
                }
                break;

        }
    }

    @Override
    public void onProgress(int progress, int max, boolean upgrade) {
    }

    /**
     * Shows the update dialog from the current notice. By then this may be the freshly fetched one
     * rather than the cached one that started the check.
     */
    @Override
    public void onFinished(boolean success, boolean upgrade, boolean inStore) {
        if (success) {
            Update.showUpdateDialog(noticeResponse, upgrade, inStore);
        }
    }

    @Override
    public void onDismiss() {
        // Closing the update dialog is handed to the host.
        if (hostListener != null) {
            hostListener.onUpdateDialogDismissed();
        }
    }

    /**
     * Clears "RETRY_TRACKING" so tracking is not retried; the snackbar only appears with logging
     * on.
     */
    @Override
    public void onTorvitoComplete(String message) {
        if (Config.loggingEnabled && container != null) {
            Utils.showSnackbar(message, container);
        }
        preferences.edit().putBoolean("RETRY_TRACKING", false).apply();
    }

    /**
     * Sets "RETRY_TRACKING" so tracking can be retried later. The event uses uid 0 when no profile
     * has been fetched.
     */
    @Override
    public void onTorvitoError(String message) {
        if (Config.loggingEnabled && container != null) {
            Utils.showSnackbar("Referral error:" + message, container);
        }
        Analytics.trackLegacyEvent("Referral", "tracking url", "member:" + (currentProfile != null ? currentProfile.profile.uid: 0 ) + ", error:" + message);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RETRY_TRACKING", true);
        editor.apply();
    }

    /**
     * Paired with the page listener in onViewCreated to keep tab and page in step.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Implemented by the host activity and picked up in onAttach. onProfileReady fires on each
     * resume that is not logging out.
     */
    public interface Listener {
        void onProfileReady();
        void onUpdateDialogDismissed();
    }
}
