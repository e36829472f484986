/*
 * Runs the sign-in screen. It offers social and phone login through WelcomeFragment callbacks,
 * accepts invitation codes that are typed in or broadcast, and runs backend calls on a
 * BackgroundWorker, reading each Result in onPostExecute. A successful login ends with the member
 * being checked or stored and the profile screen opening. loginBundle carries the provider's
 * account data through login, the optional email prompt and registration, and inviteCode is merged
 * into it before registering. On start the activity also walks the user through runtime and
 * overlay permissions and then starts the lockscreen service.
 */
package torvito.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.common.Facebook;
import torvito.common.FacebookAccountKit;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.fragment.WelcomeFragment;
import torvito.service.LockscreenService;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.LoginType;
import com.moolocker.R;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.picasso.Callback;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Every callback lands on this one activity: view clicks, debug switch changes, Facebook login
 * results, worker results and welcome-fragment button presses.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        Facebook.Listener,
        BackgroundWorker.Callbacks,
        WelcomeFragment.Listener {
    /**
     * Bundle key for an invitation code sent to the backend, used by the invite check and by
     * register requests.
     */
    public static String invitationCodeKey = "invitation_code";
    /**
     * Preference key for the last invitation code merged into a registration, written just before
     * the register call.
     */
    public static String savedInvitationCodeKey = "pref_invitation_code";
    /**
     * Preference flag set to true whenever a register call comes back successful, even if the
     * response itself reports failure.
     */
    public static String registeredKey = "loginActivity.registered";
    /**
     * Checked as a group by Utils.hasPermissions and requested together with request code 1000;
     * onRequestPermissionsResult only inspects grantResults[0], the storage entry.
     */
    private static final String[] requiredPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    /**
     * Account data from the last provider login; null until a login callback fills it.
     * Registration and the email prompt reuse and extend this same bundle.
     */
    private Bundle loginBundle;
    private FacebookAccountKit accountKit;
    /**
     * Backends are looked up in the worker by key before one is created, so an instance the worker
     * already holds is reused rather than replaced.
     */
    private BackgroundWorker worker;
    private LoginBackend loginBackend;
    private ProfileBackend profileBackend;

    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    /**
     * Snapshot taken in onCreate; onResume uses it to skip the login UI and open the profile
     * directly.
     */
    private boolean loggedIn = false;

    // referral
    private String inviteCode;
    private BroadcastReceiver referralReceiver;
    private CircleImageView referralAvatar;
    private TextView referralTitle;
    private ProgressBar referralAvatarProgress;
    private View referralContainer;
    private View loginContainer;
    private View rootView;
    private ImageView splashLogo;
    /**
     * Read from "login.first" (default true) and cleared once the permission dialog is accepted;
     * below Android M it decides whether the permission dialog appears.
     */
    private boolean firstLogin;
    /**
     * Kept so showPermissionDialog does not stack a second dialog while one is still showing.
     */
    private AlertDialog permissionDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        rootView = findViewById(R.id.container);
        splashLogo = (ImageView) findViewById(R.id.login_splash_logo);

        loginContainer = findViewById(R.id.login_container);
        referralContainer = findViewById(R.id.referral_container);
        referralAvatar = (CircleImageView) findViewById(R.id.referral_avatar);
        referralTitle = (TextView) findViewById(R.id.referral_title);
        referralAvatarProgress = (ProgressBar) findViewById(R.id.referral_avatar_progress);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing key means a first run, so the default is true.
        firstLogin = preferences.getBoolean("login.first", true);

        loggedIn = ProfileBackend.isLoggedIn();

        // Both backends are fetched under fixed keys and created only when absent; doInBackground
        // uses these fields, so they must be set before any worker.execute call.
        worker = new BackgroundWorker(this);
        loginBackend = (LoginBackend) worker.get("login_backend");
        if (loginBackend == null) {
            loginBackend = new LoginBackend();
            worker.put("login_backend", loginBackend);
        }

        profileBackend = (ProfileBackend) worker.get("profile_backend");
        if (profileBackend == null) {
            profileBackend = new ProfileBackend(this);
            worker.put("profile_backend", profileBackend);
        }

        // Tagged "welcome.fragment" so the invite-check result can find it later and hide its
        // invite link.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_placeholder, WelcomeFragment.newInstance(), "welcome.fragment")
                .commit();

        // Receives invitation codes broadcast under "login.referral.received" with the code in the
        // "ivc" extra. A non-empty code starts the same check_invite call the invite dialog uses.
        referralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedCode = intent.getStringExtra("ivc");
                // Broadcasts without the extra are ignored and leave any earlier code untouched.
                if (receivedCode == null) {
                    return;
                }
                inviteCode = receivedCode;

                // An empty code is still stored in inviteCode, but no check runs;
                // completeRegistration's isEmpty test keeps it out of the bundle.
                if (!inviteCode.isEmpty()) {
                    Bundle b = new Bundle();
                    b.putString(invitationCodeKey, inviteCode);

                    worker.execute("profile_backend.check_invite", b, LoginActivity.this);
                    showProgress();
                }
            }
        };

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(referralReceiver, new IntentFilter("login.referral.received"));
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 1000 is the request made in requestPermissionsOrOverlay. On a grant the method
            // runs again to ask for anything still missing or move on to the overlay step; on a
            // denial the OK button re-runs it too, so the user is asked again until the
            // permissions are granted.
            case 1000: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsOrOverlay();
                } else {
                    // No location access granted.
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.location_permission_dialog_title))
                            .setMessage(getResources().getString(R.string.location_permission_dialog_message))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissionsOrOverlay();
                                }
                            })
                            .show();
                }
                return;
            }

            // On a grant, replays the completion listener the current FacebookAccountKit holds, so
            // its interrupted flow can continue.
            case 4000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && accountKit.getCompleteListener() != null) {
                    accountKit.getCompleteListener().onComplete();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The permission check runs on every start, not just on creation, so permissions revoked
        // while the app was in the background are asked for again.
        splashLogo.setOnClickListener(this);
        checkPermissionsAndStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getFacebookLogger().logEvent("fb_mobile_activate_app");

        // A launch intent carrying "from_hydra" shows the uninstall dialog for the named package
        // and returns early, skipping auto-login this time. The extra is removed so the next
        // resume goes through the normal path.
        Intent i = getIntent();
        if (i != null) {
            String hydraPackage = i.getStringExtra("from_hydra");
            if (hydraPackage != null) {
                Update.showUninstallDialog(this, hydraPackage);
                i.removeExtra("from_hydra");
                return;
            }
        }

        // A user who is already logged in goes straight to the profile screen.
        if (loggedIn) {
            // auto login
            openProfileScreen();
        } else {
            // prompt about vpn
            if (Utils.getNetworkStatus().equalsIgnoreCase("vpn")) {
                if (!Config.loggingEnabled || !Config.useTestAnalyticsId) {
                    new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this, R.style.AlertDialog))
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.vpn_dialog_title))
                            .setMessage(getResources().getString(R.string.vpn_dialog_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver was registered in onCreate; the progress dialog is dismissed as well so its
        // window does not outlive the activity.
        unregisterReceiver(referralReceiver);
        dismissProgress();
        if (splashLogo != null) {
            splashLogo.setOnClickListener(null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook helper first, so its login can finish whatever the
        // request code.
        Facebook.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 2 returns from the overlay settings screen opened by
            // requestPermissionsOrOverlay; the service starts only if the overlay permission is
            // now granted.
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        startLockscreenService();
                    }
                }
                break;
            // Code 1111 is read as an Account Kit login result. A null or cancelled result is
            // dropped silently; an error or a missing token is shown and logged.
            case 1111:
                AccountKitLoginResult result = AccountKit.loginResultWithIntent(data);
                if (result != null && !result.wasCancelled()) {
                    if (result.getError() != null) {
                        Utils.showSnackbar("Account Kit" + result.getError().getErrorType().getMessage(), rootView);
                        Analytics.trackLegacyEvent("Log", "account_kit_error",
                                result.getError().getErrorType().getMessage());
                    } else {
                        AccessToken token = result.getAccessToken();
                        if (token != null) {
                            onAccountKitToken(token.getToken());
                        } else {
                            Analytics.trackLegacyEvent("Log", "account_kit_error", "Unknown response type");
                            Utils.showSnackbar("Unknown response type", rootView);
                        }
                    }
                }
        }
    }

    /**
     * Fetches the Account Kit account and builds the login bundle. The raw phone number fills both
     * "name" and "phone_number", and email is added only when non-empty. The bundle is stored in
     * loginBundle before the login call, because onPostExecute checks its "phone_number" to decide
     * between login and register after an email prompt.
     */
    private void onAccountKitToken(final String token) {
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                String id = account.getId();
                String phone = account.getPhoneNumber().getRawPhoneNumber();
                String email = account.getEmail();

                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                bundle.putString("name", phone);
                bundle.putString("phone_number", phone);
                if (email != null && !email.isEmpty()) {
                    bundle.putString("email", email);
                }
                bundle.putString("access_token", token);

                loginBundle = bundle;
                worker.execute("login_backend.login", loginBundle, LoginActivity.this);
            }

            @Override
            public void onError(AccountKitError error) {
                Analytics.trackLegacyEvent("Log", "account_kit_error_getAccountInformation",
                        error.getUserFacingMessage());
                Utils.showSnackbar("Account Kit:" + error.getUserFacingMessage(), rootView);
            }
        });
    }

    @Override
    public void onFacebookClick() {
        Facebook.login(this, this);
    }

    @Override
    public void onMobileClick() {
        // A new instance is made on each tap and kept in the field, because
        // onRequestPermissionsResult reads its completion listener for request code 4000.
        accountKit = new FacebookAccountKit(this);
        accountKit.login(LoginType.PHONE);
    }

    @Override
    public void onInviteClick() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_invite_dialog, null);
        final EditText invitationField = (EditText) dialogView.findViewById(R.id.editText_invitation);
        // Prefills the dialog with a code received by broadcast or typed earlier.
        if (inviteCode != null) {
            invitationField.setText(inviteCode);
        }
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setMessage(R.string.welcome_invitation_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This local shadows the field. The field is updated only after the empty
                        // check passes, so an empty entry keeps the previous code.
                        String inviteCode = invitationField.getText().toString();

                        if (inviteCode.isEmpty()) {
                            Utils.showSnackbar(getString(R.string.invite_code_cannot_empty), rootView);
                        } else {
                            Bundle b = new Bundle();
                            b.putString(invitationCodeKey, inviteCode);
                            LoginActivity.this.inviteCode = inviteCode;
                            showProgress();
                            worker.execute("profile_backend.check_invite", b, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();

    }

    /**
     * Maps each method key to one backend call and returns its Result for onPostExecute;
     * "profile_backend.check_invite" is served by loginBackend.applyInviteCode, and an unknown key
     * gives null.
     */
    @Override
    public Result doInBackground(String method, Bundle data) {
        Result result;

        switch (method) {
            case "login_backend.logout":
                result = loginBackend.logout();
                break;

            case "login_backend.login": {
                result = loginBackend.login(data);
            }
            break;

            case "login_backend.register": {
                result = loginBackend.register(data);
            }
            break;

            case "profile_backend.update_item":
                result = profileBackend.updateInfo(data);
                break;

            case "profile_backend.check_invite":
                result = loginBackend.applyInviteCode(data);
                break;

            default:
                result = null;
        }

        return result;
    }

    /**
     * Matches each method key and handles its Result. Branches that end their work return early;
     * any path that falls through reaches the shared tail, which dismisses progress, shows
     * result.getErrorMessage() and logs it. A failed login or register call shows its message and
     * then also reaches that tail.
     */
    @Override
    public void onPostExecute(String method, Result result) {
        if (method.equals("login_backend.login")) {
            if (result.isSuccess()) {
                dismissProgress();

                LoginResponse response = (LoginResponse) result.getData();
                if (response.success) {
                    // Logged-in state is set as soon as the backend accepts the login, before any
                    // email prompt.
                    ProfileBackend.setLoggedIn(true);

                    // When the backend asks for an email, a bundle with "phone_number" (the
                    // Account Kit path) is resent as a register; otherwise it is resent as a
                    // login. If loginBundle is null, no dialog appears and the method returns.
                    if (response.prompt_email) {
                        if (loginBundle != null) {
                            String mobile = loginBundle.getString("phone_number", null);
                            if (mobile != null) {
                                showEmailDialog("login_backend.register");
                            } else {
                                showEmailDialog("login_backend.login");
                            }
                        }
                    } else {
                        Utils.showSnackbar(ResourcesUtil.getString(R.string.login_success), rootView);
                        saveMemberAndOpenProfile(response.id);
                    }
                    return;
                } else {
                    // A banned account shows the backend's reason and returns. Otherwise an
                    // unsuccessful login with a bundle at hand is treated as an unknown account
                    // and sent to registration.
                    if (response.banned) {
                        Utils.showSnackbar(response.reason.em, rootView);
                        return;
                    } else if (loginBundle != null) {
                        dismissProgress();
                        completeRegistration();
                        return;
                    }
                }
            } else {
                Analytics.trackEvent("log", "login_error", result.getErrorMessage());
                Utils.showSnackbar(result.getErrorMessage(), rootView);
            }
        } else if (method.equals("login_backend.register")) {
            if (result.isSuccess()) {
                // Set whenever the register call itself succeeded, before response.success is
                // looked at.
                preferences.edit().putBoolean(registeredKey, true).apply();

                LoginResponse response = (LoginResponse) result.getData();
                if (response.success) {
                    ProfileBackend.setLoggedIn(true);
                    // fb event
                    Analytics.getFacebookLogger().logEvent("fb_mobile_complete_registration");
                    saveMemberAndOpenProfile(response.id);
                } else {
                    // A failed registration with no reason returns without touching the progress
                    // dialog or showing anything.
                    if (response.reason != null) {
                        dismissProgress();
                        Utils.showSnackbar(response.reason.em, rootView);
                        Analytics.trackEvent("log", "register_error", response.reason.em);
                    }
                }
                return;
            } else {
                Utils.showSnackbar(result.getErrorMessage(), rootView);
            }
        } else if (method.equalsIgnoreCase("profile_backend.check_invite")) {
            if (result.isSuccess()) {
                InviteResponse response = (InviteResponse) result.getData();
                dismissProgress();

                if (response.success) {
                    dismissProgress();
                    // The referral details appear only when Config.referralDetailsEnabled is set;
                    // otherwise only the snackbar message shows.
                    if (Config.referralDetailsEnabled) {
                        loginContainer.setVisibility(View.GONE);
                        referralContainer.setVisibility(View.VISIBLE);

                        if (response.avatar != null) {
                            WelcomeFragment fragment = ((WelcomeFragment) getSupportFragmentManager()
                                    .findFragmentByTag("welcome.fragment"));
                            if (fragment != null) {
                                fragment.hideInviteLink();
                            }
                            // The progress spinner is hidden whether the avatar loads or not; on
                            // error a share icon is loaded in its place.
                            App.getPicasso()
                                    .load(response.avatar)
                                    .into(referralAvatar, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            referralAvatarProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            App.getPicasso().load(R.drawable.ic_share).into(referralAvatar);
                                            referralAvatarProgress.setVisibility(View.GONE);
                                        }
                                    });
                        }

                        if (response.fullname != null) {
                            // The string resource is filled with the referrer's full name and the
                            // coin amount, in that order.
                            referralTitle.setText(String.format(ResourcesUtil.getString(R.string.login_referral_title),
                                    response.fullname,
                                    response.coin));
                        }
                    }

                    if (response.message != null) {
                        Utils.showSnackbar(response.message, rootView);
                    }
                } else {
                    this.inviteCode = null;
                    String m = getString(R.string.invite_code_not_valid);

                    if (response.message != null) {
                        m = response.message;
                    }

                    Utils.showSnackbar(m, rootView);
                }

                return;
            }
        } else if (method.equalsIgnoreCase("login_backend.logout")) {
            // Clears cookies, both provider sessions and the stored profile. It is reached from
            // saveMemberAndOpenProfile when the stored member does not match.
            if (result.isSuccess()) {
                Http.clearCookies();
                Facebook.logout();
                FacebookAccountKit.logOut();
                ProfileBackend.clearProfile();

                return;

            }

        }
        dismissProgress();
        Utils.showSnackbar(result.getErrorMessage(), rootView);
        Analytics.trackLegacyEvent("Log", "login_error", result.getErrorMessage());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void completeRegistration() {
        if (loginBundle != null) {
            String[] emailParts = null;
            String email = loginBundle.getString("email");
            if (email != null) {
                emailParts = email.split("@");
            }

            if (emailParts != null && emailParts.length > 1 && emailParts[1].equalsIgnoreCase("facebook.com")) {
                showEmailDialog("login_backend.register");
            } else {
                if (inviteCode != null && !inviteCode.isEmpty()) {
                    loginBundle.putString(LoginActivity.invitationCodeKey, inviteCode);
                    preferences.edit().putString(LoginActivity.savedInvitationCodeKey, inviteCode).apply();
                }

                worker.execute("login_backend.register", loginBundle, LoginActivity.this);
            }
        }
    }

    /**
     * Nulling the field lets showProgress build a fresh dialog, and lets this be called when no
     * dialog is showing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress() {
        // An existing dialog is reused, so repeated calls show one dialog rather than stacking
        // several.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.login_loading));
        }

        progressDialog.show();
    }

    /**
     * login_method is the worker key to resend with the typed email, either "login_backend.login"
     * or "login_backend.register".
     */
    private void showEmailDialog(final String login_method) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.email, null);
        final EditText emailField = ((EditText) dialogView.findViewById(R.id.email));

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(dialogView)
                .setCancelable(false)
                .setMessage(getString(R.string.login_email_desc))
                .setPositiveButton(R.string.login_email_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If loginBundle is null, the OK button just closes the dialog without
                        // sending anything.
                        if (loginBundle != null) {
                            if (inviteCode != null && !inviteCode.isEmpty()) {
                                loginBundle.putString(LoginActivity.invitationCodeKey, inviteCode);
                                preferences.edit().putString(LoginActivity.savedInvitationCodeKey, inviteCode).apply();
                            }

                            // The typed address replaces any email the provider supplied.
                            loginBundle.putString("email", emailField.getText().toString());
                            worker.execute(login_method, loginBundle, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                    }
                })
                .create();

        // The positive button is enabled only while the text is non-empty and passes
        // Utils.isValidEmail.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    // don't allow blank
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else if (Utils.isValidEmail(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // AlertDialog creates its buttons on show, so getButton works only afterwards; the button
        // starts disabled because the field starts empty.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void openProfileScreen() {
        dismissProgress();
        Intent intent;
        if (Config.mooPlayBuild) {
            intent = new Intent(getApplicationContext(), ProfilePlayActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), ProfileActivity.class);
        }
        // These flags clear the task, so back from the profile screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Local row id 1 holds the member record for this device. With no row, a new one stores mid
     * and the Android id. With a row, a record matching both mid and device_id must exist: stored
     * mid 5 on device X followed by a login as mid 7 finds nothing, so the banned message shows, a
     * logout runs and the profile does not open.
     */
    private void saveMemberAndOpenProfile(int mid) {
        String deviceId = Utils.getAndroidId(this);

        MemberTable member = MemberTable.findById(MemberTable.class, 1);
        if (member == null) {
            member = new MemberTable();
            member.setMid(mid);
            member.setDeviceId(deviceId);
            member.save();
        } else {
            MemberTable existingMember = Select.from(MemberTable.class)
                    .where(Condition.prop("mid").eq(mid), Condition.prop("device_id").eq(deviceId))
                    .first();
            if (existingMember == null) {
                Utils.showSnackbar(ResourcesUtil.getString(R.string.banned_message), rootView);
                worker.execute("login_backend.logout", null, LoginActivity.this);
                return;
            }
        }

        dismissProgress();

        Intent intent;
        if (Config.mooPlayBuild) {
            intent = new Intent(getApplicationContext(), ProfilePlayActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), ProfileActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Runs the login on the UI thread through runOnUiThread and skips it if the activity is
     * finishing. The bundle is kept in loginBundle for later registration or email prompts.
     */
    @Override
    public void onSuccess(final Bundle b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showProgress();
                    loginBundle = b;
                    worker.execute("login_backend.login", b, LoginActivity.this);
                }
            }
        });
    }

    @Override
    public void onError(String message) {
        Utils.showSnackbar(message, rootView);
        Analytics.trackLegacyEvent("Log", "fb_login_error", message);
    }

    @Override
    public void onException(Exception exception) {
        Analytics.logException(exception);
    }

    /**
     * Debug switches write straight into global Config flags; nothing here saves them.
     */
    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isOn) {
        switch (btn.getId()) {
            case R.id.phone_switch:
                Config.phoneSwitchEnabled = isOn;
                break;
            case R.id.enable_uploadhub_switch:
                Config.useTestAnalyticsId = isOn;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the logo opens the debug dialog only when logging is enabled.
            case R.id.login_splash_logo:
                if (Config.loggingEnabled) {
                    showDebugDialog();
                }

                break;
        }
    }

    /**
     * Shows the package name and app version, plus switches bound to phoneSwitchEnabled and
     * useTestAnalyticsId, with this activity as their change listener.
     */
    private void showDebugDialog() {
        ScrollView container = (ScrollView) getLayoutInflater().inflate(R.layout.layout_debug_login, null);

        ((TextView) container.findViewById(R.id.version))
                .setText(Utils.getPackageName() + ", " + Utils.getAppVersion());

        SwitchCompat phoneSwitch = (SwitchCompat) container.findViewById(R.id.phone_switch);
        phoneSwitch.setChecked(Config.phoneSwitchEnabled);
        phoneSwitch.setOnCheckedChangeListener(this);

        SwitchCompat testAnalyticsSwitch = (SwitchCompat) container.findViewById(R.id.enable_uploadhub_switch);
        testAnalyticsSwitch.setChecked(Config.useTestAnalyticsId);
        testAnalyticsSwitch.setOnCheckedChangeListener(this);

        new AlertDialog.Builder(this)
                .setTitle("Login DEBUG")
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * On Android M and later, the dialog shows and the method returns while anything is missing:
     * permissions only for the Play build, permissions and overlay otherwise. Below M, the dialog
     * shows only on first login and the service start still goes ahead.
     */
    private void checkPermissionsAndStart() {
        if (Config.mooPlayBuild) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Utils.hasPermissions(this, requiredPermissions)) {
                    showPermissionDialog();
                    return;
                }
            } else if (firstLogin) {
                // show permission dialog on first run
                showPermissionDialog();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Utils.hasPermissions(this, requiredPermissions) || !Utils.canDrawOverlays()) {
                    showPermissionDialog();
                    return;
                }
            } else if (firstLogin) {
                // show permission dialog on first run
                showPermissionDialog();
            }
        }
        startLockscreenService();
    }

    private void showPermissionDialog() {
        // A new dialog is built only when none is currently showing.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this,
                    R.style.AlertDialog))
                    .setTitle(getResources().getString(R.string.permission_dialog_title))
                    .setMessage(getResources().getText(R.string.permission_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Below M there is nothing to request, so OK only clears the
                            // first-login flag, in memory and in preferences.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissionsOrOverlay();
                            }
                            firstLogin = false;
                            preferences.edit().putBoolean("login.first", false).apply();
                        }
                    })
                    .setNegativeButton(R.string.privacy_policy, null)
                    .create();
            permissionDialog.show();
            // The negative button's listener is replaced after show, so "privacy policy" opens the
            // terms without dismissing the dialog.
            permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openTermsOfService();
                }
            });
        }
    }

    /**
     * Steps run in order: missing runtime permissions are requested with code 1000, then, outside
     * the Play build, the overlay settings screen opens with code 2, and only when both are
     * satisfied does the service start. Each result handler calls back in, so the chain moves on
     * one step per user action.
     */
    @TargetApi(23)
    private void requestPermissionsOrOverlay() {
        if (!Utils.hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this,
                    requiredPermissions,
                    1000);
            return;
        } else if (!Utils.canDrawOverlays() && !Config.mooPlayBuild) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getApplicationContext().getPackageName())),
                    2);
            return;
        }

        startLockscreenService();
    }

    /**
     * The process-wide App.lockscreenServiceStarted flag allows one start per process. The service
     * also needs the "setting_enable_lockscreen" preference (default true) and never starts in the
     * Play build.
     */
    private void startLockscreenService() {
        boolean enableLockscreen = preferences.getBoolean("setting_enable_lockscreen", true);
        if (!App.lockscreenServiceStarted && enableLockscreen && !Config.mooPlayBuild) {
            App.lockscreenServiceStarted = true;
            Intent intent = new Intent(this, LockscreenService.class);
            intent.setPackage(getApplicationContext().getPackageName());
            intent.putExtra("is_start_service", true);
            startService(intent);
        }
    }
}
