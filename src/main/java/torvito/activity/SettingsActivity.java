/*
 * Builds the settings screen, whose rows depend on the build. Builds where Config.mooPlayBuild is
 * false get the lockscreen switch and its security rows, and the other builds get a chat row; both
 * get logout, privacy policy and the version text. onCreate only looks views up. onResume restores
 * the switch from the default shared preferences and attaches listeners, and onPause detaches
 * them, so clicks and switch changes are handled only while the screen is in front. The security
 * type is an index kept in SharedPreferencesUtil (0 none, 1 PIN), and choosing PIN goes through
 * PinDialog, whose callbacks return to onPinSet and onPinValidated.
 */
package torvito.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.dialog.PinDialog;
import torvito.fragment.ProfileFragment;
import torvito.service.LockscreenService;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.LinkedHashMap;

/**
 * Acts as the single click, switch and PIN listener for every row, so each callback branches on
 * the view id.
 */
public class SettingsActivity extends AppCompatActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        PinDialog.PinListener {

    /**
     * Snackbar host for onPinSet; it is looked up only when Config.mooPlayBuild is false, which is
     * the only case where the PIN row can be reached.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Default shared preferences holding "setting_enable_lockscreen"; assigned only when
     * Config.mooPlayBuild is false.
     */
    private SharedPreferences prefs;
    /**
     * Stays null when Config.mooPlayBuild is true, and onResume and onPause use that null to tell
     * whether the lockscreen rows exist.
     */
    private SwitchCompat lockscreenSwitch;
    private TextView logoutView;
    private TextView privacyPolicy;
    private TextView aboutCopyright;
    private LinearLayout aboutRate;

    /**
     * Assigned only when Config.mooPlayBuild is true; otherwise null, which is why its listener
     * calls are guarded.
     */
    private TextView chatTitle;

    /**
     * These two rows take clicks only while the lockscreen is enabled; applyLockscreenState and
     * onCheckedChanged add and remove their listeners.
     */
    private View securityTypeContainer;
    private TextView securityTypeTitle;
    private TextView securityTypeDesc;

    private View doubleLockscreenContainer;
    private TextView doubleLockscreenTitle;
    private TextView doubleLockscreenDesc;

    private Toolbar toolbar;

    /**
     * Indexed by the stored "settings_security_type": 0 shows the "none" label and 1 the PIN
     * label, so the stored value must stay within 0..1.
     */
    private String[] screenLockOptions = {ResourcesUtil.getString(R.string.settings_screenlock_option_none),
        ResourcesUtil.getString(R.string.settings_screenlock_option_pin)};

    /**
     * Second store, separate from prefs, for the security type and the PIN under
     * "settings_security_pin_pass".
     */
    private SharedPreferencesUtil prefsUtil;
    private int requestCode = 8888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("SettingsActivity", new LinkedHashMap<String, String>());
        // Status bar colouring exists only from Lollipop on; the translucent flag is cleared so
        // that the colour is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }
        setContentView(R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Lockscreen rows are made visible and wired only in this branch, so every field used by
        // applyLockscreenState is set only here.
        if (!Config.mooPlayBuild) {
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
            findViewById(R.id.setting_lockscreen).setVisibility(View.VISIBLE);
            lockscreenSwitch = (SwitchCompat) findViewById(R.id.setting_lockscreen_switch);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            securityTypeContainer = findViewById(R.id.setting_security_type);
            securityTypeTitle = (TextView) findViewById(R.id.setting_security_type_title);
            securityTypeDesc = (TextView) findViewById(R.id.setting_security_type_desc);
            doubleLockscreenContainer = findViewById(R.id.setting_lockscreen_double_container);
            doubleLockscreenTitle = (TextView) findViewById(R.id.setting_lockscreen_double_titile);
            doubleLockscreenDesc = (TextView) findViewById(R.id.setting_lockscreen_double_desc);

            prefsUtil = new SharedPreferencesUtil(getApplicationContext());

            // On a fresh store the default 0 is used, so the row reads the "none" label until a
            // PIN is set.
            securityTypeDesc.setText(screenLockOptions[prefsUtil.getInt("settings_security_type", 0)]);
            ((TextView) findViewById(R.id.setting_about_title)).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_chat).setVisibility(View.VISIBLE);
            chatTitle = (TextView) findViewById(R.id.settings_chat_title);
            chatTitle.setVisibility(View.VISIBLE);
        }
        logoutView = (TextView) findViewById(R.id.settings_logout);
        privacyPolicy = (TextView) findViewById(R.id.settings_privacy_policy);

        aboutCopyright = (TextView) findViewById(R.id.setting_about_copyright);
        // Shows the app version with a "v" prefix, for example "v2.3" for version "2.3".
        aboutCopyright.setText(String.format("v%s", Utils.getAppVersion()));

        // The rate row is shown, and later wired, only when Utils.isMoolockerApp is set; otherwise
        // aboutRate stays null.
        if (Utils.isMoolockerApp) {
            aboutRate = (LinearLayout) findViewById(R.id.setting_about_rate);
            aboutRate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lockscreenSwitch != null) {
            // Defaults to true, so the lockscreen counts as enabled until the user switches it
            // off.
            boolean checked = prefs.getBoolean("setting_enable_lockscreen", true);
            // The switch is set before its listener is attached, so restoring the saved state does
            // not fire onCheckedChanged and open the disable dialog.
            lockscreenSwitch.setChecked(checked);
            lockscreenSwitch.setOnCheckedChangeListener(this);
            // When enabled, this call makes the security rows clickable and dark; when disabled,
            // it greys them out.
            applyLockscreenState(!checked);
        }
        if(aboutRate != null) {
            aboutRate.setOnClickListener(this);
        }
        if(chatTitle != null) {
            chatTitle.setOnClickListener(this);
        }
        logoutView.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every listener attached in onResume or onCheckedChanged is removed here, guarded by the
        // same null checks.
        logoutView.setOnClickListener(null);
        if (securityTypeContainer != null) {
            securityTypeContainer.setOnClickListener(null);
        }
        if (doubleLockscreenContainer != null) {
            doubleLockscreenContainer.setOnClickListener(null);
        }
        if (lockscreenSwitch != null) {
            lockscreenSwitch.setOnCheckedChangeListener(null);
        }
        privacyPolicy.setOnClickListener(null);
        if(aboutRate != null) {
            aboutRate.setOnClickListener(null);
        }
        if(chatTitle != null) {
            chatTitle.setOnClickListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // prefs is released here, after the listeners that use it were detached in onPause.
        prefs = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An empty menu is inflated so that the toolbar shows only the up arrow.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_lockscreen_switch:
                // Switching off asks for confirmation first; the dialog either stops the service
                // or checks the switch again.
                if (!isChecked) {
                    showDisableLockscreenDialog();
                    securityTypeContainer.setOnClickListener(null);
                    doubleLockscreenContainer.setOnClickListener(null);
                } else {
                    securityTypeContainer.setOnClickListener(this);
                    doubleLockscreenContainer.setOnClickListener(this);
                }
                // Runs for both directions and greys or restores the rows to match the new switch
                // state.
                applyLockscreenState(!isChecked);
                // Called for both directions; it does nothing once App.lockscreenServiceStarted is
                // set.
                startLockscreenService();
                // The new state is saved at once; a button in the disable dialog later saves its
                // own value over it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("setting_enable_lockscreen", isChecked);
                editor.apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_security_type:
                // An existing PIN must be validated before the type can change: onPinValidated
                // then opens the type dialog. Without a stored PIN, or with type 0, the type
                // dialog opens directly.
                if (prefsUtil.getString("settings_security_pin_pass", null) != null
                        && prefsUtil.getInt("settings_security_type", 0) == 1) {
                    showPinDialog();
                } else {
                    showScreenLockTypeDialog();
                }
                break;
            case R.id.setting_lockscreen_double_container:
                // Opens the system screen for setting a device password.
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
                break;
            case R.id.settings_chat_title:
                // Three routes in order: the first installed package opens a messaging deep link,
                // otherwise the second one opens a page link, otherwise the web address opens in
                // any viewer.
                if (Utils.isAppInstalled("com.facebook.orca")) {
                    try {
                        // If nothing handles the deep link, the catch falls back to the web
                        // address.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb://messaging/100000000000000")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.facebook.com/100000000000000")));
                    }
                } else {
                    // Logs whether the second package is installed before that check decides the
                    // route.
                    Logger.debug("com.facebook.katana:" + Utils.isAppInstalled("com.facebook.katana"));
                    if (Utils.isAppInstalled("com.facebook.katana")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("fb://page/100000000000000")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.facebook.com/100000000000000")));
                        }

                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.facebook.com/100000000000000")));
                    }
                }
                break;
            case R.id.setting_about_rate:
                Uri uri = Uri.parse("market://details?id=" + Utils.getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Without an app that handles market links, the exception is caught and the click
                // does nothing.
                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    //Do nothing
                }
                break;
            case R.id.settings_logout:
                showLogoutDialog();
                break;
            case R.id.settings_privacy_policy:
                Utils.openTermsOfService();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPinSet() {
        // Runs after a new PIN is set: the type becomes 1 and the description is read back, so it
        // shows the PIN label.
        Utils.showSnackbar(ResourcesUtil.getString(R.string.pin_code_enable), coordinatorLayout);
        prefsUtil.putInt("settings_security_type", 1);
        securityTypeDesc.setText(screenLockOptions[prefsUtil.getInt("settings_security_type", 0)]);
    }

    @Override
    public void onPinValidated() {
        // Runs after an existing PIN is entered correctly, which unlocks the type dialog.
        showScreenLockTypeDialog();
    }

    private void showLogoutDialog() {
        // The dialog uses the R.style.AlertDialog theme, the same as the other dialogs on this
        // screen.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        builder.setTitle(getResources().getString(R.string.logout_dialog_title));
        builder.setMessage(getResources().getString(R.string.logout_dialog_message));

        builder.setPositiveButton(App.getInstance().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the local "setting_activit_logout" action and closes this screen;
                        // any further logout work is left to receivers of that action.
                        LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent("setting_activit_logout"));
                        SettingsActivity.this.finish();
                    }
                });

        builder.setNegativeButton(App.getInstance().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void showDisableLockscreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        builder.setTitle(getResources().getString(R.string.settings_disable_lockscreen_title));
        // Back and outside taps cannot dismiss it, so the switch and the saved flag are always
        // settled by one of the two buttons.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.settings_disable_lockscreen_desc));

        builder.setPositiveButton(App.getInstance().getString(R.string.disable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the service through ProfileFragment's static method and keeps the
                        // flag false.
                        ProfileFragment.stopLockscreenService();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("setting_enable_lockscreen", false);
                        editor.apply();
                    }
                });

        builder.setNegativeButton(App.getInstance().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("setting_enable_lockscreen", true);
                        editor.apply();

                        // Because the switch listener is attached, this fires onCheckedChanged
                        // with true, which re-enables the rows, calls startLockscreenService and
                        // saves true again.
                        lockscreenSwitch.setChecked(true);
                    }
                });
        builder.show();
    }

    private void showScreenLockTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        builder.setTitle(getResources().getString(R.string.settings_screenlock_title));

        // The stored type is preselected. The item listener is null because the selection is read
        // only when OK is pressed.
        builder.setSingleChoiceItems(screenLockOptions, prefsUtil.getInt("settings_security_type", 0), null);

        builder.setPositiveButton(App.getInstance().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        // Reads the row checked when OK was pressed: 0 for none, 1 for PIN.
                        int selectedIndex = alert.getListView().getCheckedItemPosition();
                        switch (selectedIndex) {
                            case 0:
                                // The store is cleared, then the type is read back with 0 as the
                                // default, and the description is shown from that value.
                                prefsUtil.clear();
                                securityTypeDesc.setText(screenLockOptions[prefsUtil.getInt("settings_security_type", 0)]);
                            break;
                            case 1:
                                // The store is cleared and a new PIN is asked for; the type is
                                // written as 1 only in onPinSet.
                                prefsUtil.clear();
                                showPinDialog();
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Cancel just dismisses and leaves the stored type as it was.
        builder.setNegativeButton(App.getInstance().getString(R.string.cancel), null);
        builder.show();
    }

    private void showPinDialog() {
        PinDialog pinDialog = PinDialog.newInstance();
        // The listener routes onPinSet and onPinValidated back to this activity.
        pinDialog.setListener(this);
        pinDialog.show(getSupportFragmentManager(), null);
    }

    private void startLockscreenService() {
        // start the lockscreen
        if (!App.lockscreenServiceStarted) {
            App.lockscreenServiceStarted = true;
            Intent i = new Intent(getApplicationContext(), LockscreenService.class);
            i.setPackage(App.getInstance().getPackageName());
            // The "is_start_service" extra is set to true for LockscreenService to read.
            i.putExtra("is_start_service", true);
            getApplicationContext().startService(i);
        }
    }

    /**
     * disabled true means the lockscreen is switched off. The security rows are greyed out and stop
     * taking clicks. It needs the lockscreen views, so it is only valid when Config.mooPlayBuild
     * is false.
     */
    public void applyLockscreenState(boolean disabled) {
        // In the disabled state the rows lose their click listeners and every title and
        // description is drawn in light grey.
        if (disabled) {
            securityTypeContainer.setOnClickListener(null);
            doubleLockscreenContainer.setOnClickListener(null);

            securityTypeTitle.setTextColor(ResourcesUtil.getColor(R.color.light_grey_text2));
            doubleLockscreenTitle.setTextColor(ResourcesUtil.getColor(R.color.light_grey_text2));

            securityTypeDesc.setTextColor(ResourcesUtil.getColor(R.color.light_grey_text2));
            doubleLockscreenDesc.setTextColor(ResourcesUtil.getColor(R.color.light_grey_text2));
        } else {
            // In the enabled state this activity handles the row clicks; titles are drawn black
            // and descriptions dark grey.
            securityTypeContainer.setOnClickListener(this);
            doubleLockscreenContainer.setOnClickListener(this);

            securityTypeTitle.setTextColor(ResourcesUtil.getColor(R.color.text_black));
            doubleLockscreenTitle.setTextColor(ResourcesUtil.getColor(R.color.text_black));

            securityTypeDesc.setTextColor(ResourcesUtil.getColor(R.color.dark_grey4));
            doubleLockscreenDesc.setTextColor(ResourcesUtil.getColor(R.color.dark_grey4));
        }
    }
}
