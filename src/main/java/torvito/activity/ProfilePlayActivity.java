/*
 * Shows the signed-in member's coin or gem balance above a tabbed pager and drives the profile's
 * loading, refresh and logout flow. Each resume starts a notice fetch. A successful notice leads
 * to a profile fetch, unless the app runs on an emulator with test analytics off. The profile
 * fetch first shows any cached profile, then loads a fresh one. Backend objects are kept in a
 * BackgroundWorker under string keys, and every task result returns to onPostExecute under the
 * same key that started it. A local broadcast starts logout, which sends the user to LoginActivity
 * in a new task.
 */
package torvito.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.adapter.ProfileAdapter;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Facebook;
import torvito.common.FacebookAccountKit;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.dialog.PlayDialog;
import torvito.fragment.OfferTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.util.EmulatorUtil;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.onesignal.OneSignal;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ProfilePlayActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        Update.Listener, BackgroundWorker.Callbacks, ProfileRedeemTabFragment.Listener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProfileAdapter profileAdapter;

    private ProfileBackend backend;
    private NoticeBackend noticeBackend;
    private LoginBackend loginBackend;
    private BackgroundWorker backgroundWorker;
    private SharedPreferences preferences;

    /**
     * Holds the latest notice. It is read again in onFinished when the update dialog is built.
     */
    private NoticeResponse notice;
    /**
     * Holds the last successful profile. It is set from the cache on the worker thread and from
     * fresh results in onPostExecute, and it is read by onPageSelected and updateCoinDisplay.
     */
    private ProfileResponse profileResponse;

    private ImageView coinImage;
    private ProgressBar progressBar;
    private TextView pointText;

    private BroadcastReceiver logoutReceiver;
    /**
     * Set while a logout is running so that onResume starts no new notice or profile loads.
     */
    private boolean loggingOut;
    private ProgressDialog progressDialog;
    /**
     * Created when the activity is built, so posted runnables run on that thread. onDestroy clears
     * it, which cancels a pending delayed logout.
     */
    private Handler handler = new Handler();
    private CoordinatorLayout snackbarContainer;

    private RelativeLayout container;
    /**
     * Coin count from the previous display, parsed as a number. Zero means no earlier reading, so
     * the first reading is never logged to analytics.
     */
    private int lastCoins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status-bar colouring uses Window calls that need API 21 or later, so older devices keep
        // the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }

        setContentView(R.layout.fragment_profile);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        container = (RelativeLayout) findViewById(R.id.container);

        pointText = (TextView) findViewById(R.id.profile_point);

        progressBar = (ProgressBar) findViewById(R.id.profile_coin_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        coinImage = (ImageView) findViewById(R.id.coin);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        profileAdapter = new ProfileAdapter(getSupportFragmentManager());
        viewPager.setAdapter(profileAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps up to three pages on each side of the current one alive. Tab fragments are
        // therefore not destroyed while the user swipes between them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);

        snackbarContainer = (CoordinatorLayout) findViewById(R.id.snackbar);

        backgroundWorker = new BackgroundWorker(this);
        // Reuses a backend already stored under this key when the worker has one. A new backend is
        // created and stored only when the lookup returns null. The same pattern follows for the
        // notice and login backends.
        backend = (ProfileBackend) backgroundWorker.get("profile_backend");

        Analytics.trackScreen(getClass().getSimpleName(), new LinkedHashMap<String, String>());
        if (backend == null) {
            backend = new ProfileBackend(getApplicationContext());
            backgroundWorker.put("profile_backend", backend);
        }

        noticeBackend = (NoticeBackend) backgroundWorker.get("profile_notice_backend");
        if (noticeBackend == null) {
            noticeBackend = new NoticeBackend();
            backgroundWorker.put("profile_notice_backend", noticeBackend);
        }

        loginBackend = (LoginBackend) backgroundWorker.get("profile_fragment_backend");
        if (loginBackend == null) {
            loginBackend = new LoginBackend();
            backgroundWorker.put("profile_fragment_backend", loginBackend);
        }

        // Triggered by the local "setting_activit_logout" broadcast. It marks the logout, runs the
        // logout task on the worker and blocks the screen with a non-cancelable progress dialog
        // until onPostExecute handles the result.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggingOut = true;
                backgroundWorker.execute("login_backend.logout", null, ProfilePlayActivity.this);
                progressDialog = new ProgressDialog(ProfilePlayActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.log_out));
                progressDialog.show();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("setting_activit_logout"));

        setSupportActionBar((Toolbar) findViewById(R.id.profile_toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipping the reload during logout stops a fresh profile or notice result from arriving
        // after the session has been cleared.
        if (!loggingOut) {
            invalidateOptionsMenu();

            backgroundWorker.execute("profile_backend.get_notice", null, this);

            // The cached notice lets the update check run at once, without waiting for the fetch
            // just started.
            notice = NoticeBackend.getCachedNotice();
            if (notice != null)
                Update.check(this, notice, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the logout progress dialog when the activity leaves the foreground, so the
        // dialog does not outlive the window.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the backends stored by onCreate so the worker no longer holds them after this
        // activity is gone.
        Update.reset();

        backgroundWorker.remove("profile_backend");
        backgroundWorker.remove("profile_notice_backend");
        backgroundWorker.remove("profile_fragment_backend");

        viewPager.removeOnPageChangeListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        profileAdapter.clearFragments();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_profile, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_profile_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                handled = false;
                break;
            case android.R.id.home:
                Bundle args = new Bundle();
                // Passes the current tab index (0 for coins, 1 for gems) so the dialog can open on
                // the matching content.
                args.putInt("page", viewPager.getCurrentItem());
                PlayDialog playDialog = PlayDialog.newInstance(args);
                playDialog.show(getSupportFragmentManager(), "play_dialog");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // A non-empty fragment back stack is cleared in one step. Otherwise the activity finishes.
        if (!isFinishing()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                popBackStack();
            else
                finish();
        }
    }

    /**
     * Runs on the worker for each key started with execute. It returns the Result that
     * onPostExecute receives under the same key, and it returns null for an unknown key.
     */
    @Override
    public Result doInBackground(String key, Bundle data) {
        Result result = null;
        switch (key) {
            case "profile_backend.get_notice":
                result = noticeBackend.fetchNotice(data);
                break;

            case "profile_backend.get_item":
                // Shows a cached successful profile on the main thread before the network call
                // finishes. The fresh fetch still runs afterwards and replaces it.
                final ProfileResponse cached = ProfileBackend.getCachedProfile();
                if (cached != null && cached.success) {
                    // Assigned before the post so that updateCoinDisplay, which reads the field
                    // for its analytics step, sees the cached profile.
                    profileResponse = cached;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Here the profile is checked for null before it is displayed. In
                            // onPostExecute, a successful response reaches updateCoinDisplay
                            // with no such check.
                            if (cached.profile != null) {
                                updateCoinDisplay(cached);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                result = backend.fetchProfile(data);
                break;

            case "login_backend.logout":
                result = loginBackend.logout();
                break;
        }

        return result;
    }

    @Override
    public void onPostExecute(String key, Result result) {

        // Results come back keyed by the string that started the task. The notice result chains
        // into the profile fetch, and the profile result updates the display.
        switch (key) {
            case "profile_backend.get_notice":
                if (result.isSuccess()) {
                    notice = (NoticeResponse) result.getData();
                    // On an emulator with test analytics off, the dialog replaces the profile
                    // fetch. The break leaves the switch before get_item is executed.
                    if (notice != null && EmulatorUtil.isEmulator() && !Config.useTestAnalyticsId) {
                        showEmulatorDialog(notice);
                        break;
                    }
                    backgroundWorker.execute("profile_backend.get_item", null, this);
                }
                break;
            case "profile_backend.get_item":
                if (result.isSuccess()) {
                    // Index 1 is the second tab. Its offer list is refreshed only when that page's
                    // fragment is an OfferTabFragment.
                    Fragment fragment = profileAdapter.getItem(1);
                    if (fragment instanceof OfferTabFragment)
                        ((OfferTabFragment) fragment).refreshOffers();

                    profileResponse = (ProfileResponse) result.getData();
                    if (profileResponse != null) {
                        if (profileResponse.success) {

                            updateCoinDisplay(profileResponse);
                            // Tags push notifications with the member's uid only after a
                            // successful profile. logout removes the same tag.
                            saveMemberId(profileResponse);


                        } else {
                            // A response with success false shows its message without a timeout,
                            // and the session is ended five seconds later. Clearing the handler in
                            // onDestroy cancels this delayed logout.
                            Snackbar.make(container, profileResponse.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                    .show();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            }, 5000);
                        }
                    }
                } else {
                    // A failed request keeps the progress bar hidden and offers a retry button.
                    // The retry runs the same get_item task again.
                    Snackbar.make(container, result.getErrorMessage(), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    backgroundWorker.execute("profile_backend.get_item", null, ProfilePlayActivity.this);
                                }
                            })
                            .show();
                }
                progressBar.setVisibility(View.GONE);
                break;
            case "login_backend.logout":
                if (result.isSuccess())
                    logout();
                else {
                    // Clears the flag so the next resume loads data again, then removes the
                    // blocking dialog.
                    loggingOut = false;
                    dismissProgressDialog();
                    Utils.showSnackbar(
                            result.isSuccess() ? ResourcesUtil.getString(R.string.logout_success) : ResourcesUtil.getString(R.string.logout_error),
                            container);
                    ProfileBackend.setLoggedIn(!result.isSuccess());
                }
                break;
        }
    }

    @Override
    public void onRefreshRequested() {
        //Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Switches the balance icon and the toolbar home icon to match the selected tab. Positions
        // other than 0 and 1 leave the icons as they are.
        switch (position) {
            case 0:
                if (coinImage != null)
                    App.getPicasso().load(R.drawable.img_coin)
                            .into(coinImage);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_shop_coin);
                break;

            case 1:
                if (coinImage != null)
                    App.getPicasso().load(R.drawable.img_gem_display)
                            .into(coinImage);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_shop_gem);
                break;
        }
        // The balance text is redrawn for the new tab from the last stored profile, or emptied
        // when no profile has loaded yet.
        if (profileResponse != null) {
            updateCoinDisplay(profileResponse);
        } else {
            pointText.setText("");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Do nothing
    }

    @Override
    public void onProgress(int progress, int max, boolean upgrade) {

    }

    /**
     * Callback from the update check. The dialog is built with the notice stored in the field, so
     * it needs the notice that onResume read or that the fetch replaced.
     */
    @Override
    public void onFinished(boolean success, boolean upgrade, boolean inStore) {
        // A dialog is shown only when an update is needed. upgrade and inStore are passed through
        // unchanged.
        if (success)
            Update.showUpdateDialog(notice, upgrade, inStore);
    }

    @Override
    public void onDismiss() {
        finish();
    }

    /**
     * Shows a dialog that cannot be cancelled. The activity finishes on OK only when the notice
     * does not allow emulators; otherwise the user stays on the screen, but the profile fetch that
     * onPostExecute skipped is not started.
     */
    private void showEmulatorDialog(final NoticeResponse notice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.emulatr_dialog_title))
                .setMessage(getResources().getString(R.string.emulator_dialog_message))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!notice.allow_emulator) {
                            finish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Clears the Facebook sessions, the stored profile, the logged-in flag, the push tag and
     * subscription, and the HTTP cookies. CLEAR_TASK with NEW_TASK then starts LoginActivity in a
     * fresh task, so back cannot return to this screen.
     */
    private void logout() {
        Facebook.logout();
        ProfileBackend.clearProfile();
        ProfileBackend.setLoggedIn(false);
        OneSignal.deleteTag("member_id");
        OneSignal.setSubscription(false);
        Http.clearCookies();
        FacebookAccountKit.logOut();

        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    private void saveMemberId(ProfileResponse response) {
        OneSignal.setSubscription(true);
        // The uid is joined with an empty string to produce the text value that the tag requires.
        OneSignal.sendTag("member_id", response.profile.uid + "");
    }

    /**
     * Shows the coin or gem string for the current tab. It then compares this.profileResponse's
     * coin count with lastCoins and sends the change to the Facebook analytics logger.
     */
    private void updateCoinDisplay(ProfileResponse profileResponse) {
        if (viewPager != null) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    pointText.setText(profileResponse.profile.coin);
                    break;

                case 1:
                    pointText.setText(profileResponse.profile.gem);
                    break;
            }
        }

        if (this.profileResponse != null && this.profileResponse.profile != null && this.profileResponse.profile.coin != null) {
            try {
                // Locale.UK parsing accepts comma grouping, so "1,250" becomes 1250. Text that
                // cannot be parsed is ignored, and lastCoins keeps its old value.
                int currentCoins = NumberFormat.getNumberInstance(Locale.UK)
                        .parse(this.profileResponse.profile.coin).intValue();

                // For example, with lastCoins 1500 and a current count of 2000, the difference is
                // 500 and a purchase of 0.5 in USD is logged. With lastCoins 2000 and a current
                // count of 1500, the second check logs 500 spent credits instead. Equal counts log
                // nothing.
                if (lastCoins != 0) {
                    int differential = currentCoins - lastCoins;
                    if (differential > 0) {
                        Analytics.getFacebookLogger().logPurchase(BigDecimal.valueOf((float) differential / 1000.0), Currency.getInstance("USD"));
                    }

                    differential = lastCoins - currentCoins;
                    if (differential > 0) {
                        Analytics.getFacebookLogger().logEvent("fb_mobile_spent_credits", differential);
                    }
                }
                lastCoins = currentCoins;
            } catch (ParseException e) {
                //Do nothing
            }
        }
    }

    private void popBackStack() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, returning
        // straight to the activity's base fragments.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared after dismissal so a later call, or onPause, does not act on a finished
            // dialog.
            progressDialog = null;
        }
    }
}
