package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import torvito.fragment.ProfileFragment;
import torvito.fragment.ProfileRedeemTabFragment;

import com.moolocker.R;

/**
 * The main screen. ProfileFragment holds its logic; this activity hosts it and passes on the page
 * a notification asks for.
 */
public class ProfileActivity extends AppCompatActivity implements ProfileFragment.Listener,
        ProfileRedeemTabFragment.Listener {

    public static boolean shouldOpenRedeem = false;
    public static boolean shouldOpenHistory = false;
    public static String pendingViewPagerPage;

    private ProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        readPageExtras(getIntent());

        if (savedInstanceState == null) {
            profileFragment = ProfileFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_fragment_placeholder, profileFragment, "profile")
                    .commit();
        } else {
            profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("profile");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readPageExtras(intent);
    }

    private void readPageExtras(Intent intent) {
        shouldOpenRedeem = intent.getBooleanExtra("profile.redeem", false);
        shouldOpenHistory = intent.getBooleanExtra("profile.history", false);
        pendingViewPagerPage = intent.getStringExtra("profile.viewpager.page");
    }

    @Override
    public void onProfileReady() {
        // A link from a notification opens once, on top of the main screen.
        String otherUrl = getIntent().getStringExtra("other_url");
        if (otherUrl != null) {
            getIntent().removeExtra("other_url");
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(ProfileFragment.ARG_WEBVIEW_TYPE, "other_page");
            intent.putExtra("other_url", otherUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onUpdateDialogDismissed() {
        // A forced update or migration that is dismissed closes the screen.
        finish();
    }

    @Override
    public void onRefreshRequested() {
        // After a redeem the coin count is fetched again.
        if (profileFragment != null) {
            profileFragment.reloadProfile();
        }
    }
}
