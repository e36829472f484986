/*
 * Hosts one web page fragment, chosen by the "webview.type.page" extra. Each fragment gets the
 * intent's extras, with "url" taken from "tracking_url" or, for "other_page", from "other_url".
 * The fragment is added under a tag equal to its type string, and onBackPressed and onDestroy find
 * it again by that tag. Back presses go first to a PeanutLabsFragment, which may navigate back
 * inside itself. On destroy, a local "webview.receiver" broadcast is sent if a redeem fragment
 * reports a redemption or a spin wheel fragment is present.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.core.Analytics;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.OfferWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.LinkedHashMap;

public class WebviewActivity extends AppCompatActivity {
    /**
     * Kept so onBackPressed and onDestroy can look fragments up by tag; it stays null only when
     * the intent is null.
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar colouring is applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = new Bundle();
            // All extras are copied so the chosen fragment receives everything the caller sent.
            bundle.putAll(intent.getExtras());
            // "tracking_url" is passed on under the key "url" that the fragments receive.
            String url = intent.getStringExtra("tracking_url");
            if (url != null) {
                bundle.putString("url", url);
            }
            // Assigned before the restore check, so back handling and onDestroy also work on a
            // re-created screen.
            fragmentManager = getSupportFragmentManager();
            // A re-created screen keeps the fragment that the fragment manager restored.
            if (savedInstanceState != null) {
                // Returning here also skips the screen tracking calls, so a re-created screen is
                // not tracked twice.
                return;
            }
            // The page type extra is required, because a switch on a String needs a non-null
            // value. Each tag equals its case string, which onBackPressed and onDestroy depend on.
            switch (intent.getStringExtra("webview.type.page")) {
                case "offer.page":
                    // replace leaves exactly one fragment in the placeholder.
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, OfferWebViewFragment.newInstance(bundle), "offer.page").commit();
                    Analytics.trackScreen("OfferWebViewFragment", new LinkedHashMap<String, String>());
                    break;
                case "redeem.type.page":
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, RedeemWebViewFragment.newInstance(bundle), "redeem.type.page").commit();
                    Analytics.trackScreen("RedeemDialog", new LinkedHashMap<String, String>());
                    break;
                case "faq.page":
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, FaqWebViewFragment.newInstance(bundle), "faq.page").commit();
                    Analytics.trackScreen("FaqDialog", new LinkedHashMap<String, String>());
                    break;
                case "spin_page":
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, SpinWheelWebViewFragment.newInstance(bundle), "spin_page").commit();
                    Analytics.trackScreen("SpinWheelWebViewFragment", new LinkedHashMap<String, String>());
                    break;
                case "peanutlabs_page":
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, PeanutLabsFragment.newInstance(bundle), "peanutlabs_page").commit();
                    Analytics.trackScreen("PeanutLabsFragment", new LinkedHashMap<String, String>());
                    break;
                case "other_page":
                    // "other_url", when present, replaces any "url" taken from "tracking_url".
                    String otherUrl = intent.getStringExtra("other_url");
                    if (otherUrl != null) {
                        bundle.putString("url", otherUrl);
                    }
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, WebviewFragment.newInstance(bundle), "other_page").commit();
                    Analytics.trackScreen("OtherWebViewFragment", new LinkedHashMap<String, String>());
                    break;
                // An unknown type adds no fragment, so the placeholder stays empty.
                default:
                    break;
            }
        } else {
            // With no intent there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only if the PeanutLabs fragment did not consume the
        // press.
        boolean done = false;
        if (fragmentManager != null) {
            Fragment peanuts = fragmentManager.findFragmentByTag("peanutlabs_page");
            if (peanuts != null && peanuts instanceof PeanutLabsFragment) {
                // A true result means the fragment navigated back inside itself, so the activity
                // stays open.
                done = ((PeanutLabsFragment) peanuts).goBackIfPossible();
            }
        }

        if (!done) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (fragmentManager != null) {
            Fragment redeemDialogFragment = fragmentManager.findFragmentByTag("redeem.type.page");
            // For the redeem page, the broadcast is sent only when the fragment's redeemed flag is
            // true.
            if (redeemDialogFragment != null) {
                if (redeemDialogFragment instanceof RedeemWebViewFragment) {
                    if (((RedeemWebViewFragment) redeemDialogFragment).redeemed) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
                    }
                }
            }
            Fragment spinWheelFragment = fragmentManager.findFragmentByTag("spin_page");
            // For the spin wheel page, the broadcast is sent whenever that fragment is present,
            // with no further condition.
            if (spinWheelFragment != null) {
                if (spinWheelFragment instanceof SpinWheelWebViewFragment) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
                }
            }
        }
        super.onDestroy();
    }
}
