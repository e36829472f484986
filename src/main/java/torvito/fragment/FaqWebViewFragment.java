/*
 * Shows a help page in a WebView inside a fragment that has its own toolbar, a pull-to-refresh
 * container, a loading spinner, an error panel with a retry button, and a floating button for
 * contacting support. The page address is the profile base link plus a query and at most one
 * anchor, chosen from boolean arguments. On the first start a background task restores stored
 * cookies, and only when it completes does the first page load begin. Later loads come from
 * swipe-to-refresh, from the retry button or from links the page follows. Every request carries an
 * App-Key header when the cached notice has one, and the inner WebViewClient switches between the
 * page, the spinner and the error panel.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public class FaqWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, BackgroundWorker.Callbacks {
    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    /**
     * Address of the last load that failed. While it is non-null, onPageFinished keeps the WebView
     * hidden behind the error panel. reload and the retry button both clear it.
     */
    private String retryUrl;
    private BackgroundWorker backgroundWorker;
    /**
     * Set on the first onStart, so the cookie-restore task and the first page load that follows it
     * run once per fragment instance, not each time the fragment starts again.
     */
    private boolean initStarted;
    /**
     * Sent with every loadUrl call in this class. It is filled in onViewCreated, so it is empty
     * until then.
     */
    private Map<String, String> extraHeaders = new HashMap<>();
    private FloatingActionButton fab;
    /**
     * The four focus flags are read from the arguments in onCreate. buildUrl checks them in
     * declaration order, so if several are true the first one wins.
     */
    private boolean focusPendingCoin;
    private boolean focusReferral;
    private boolean focusInstall;
    private boolean focusRetention;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Always gives the fragment a non-null arguments bundle, so a missing bundle reads as all
     * focus flags false.
     */
    public static FaqWebViewFragment newInstance(Bundle args) {
        FaqWebViewFragment fragment = new FaqWebViewFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            focusPendingCoin = args.getBoolean("focus_pending_coin", false);
            focusReferral = args.getBoolean("focus_referral", false);
            focusInstall = args.getBoolean("focus_install", false);
            focusRetention = args.getBoolean("focus_retention", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq_webview, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The cast assumes the host is an AppCompatActivity. The layout's toolbar becomes that
        // activity's action bar, with up navigation shown.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.faq_toolbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) view.findViewById(R.id.web);

        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);

        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cached notice is read once per view. If the notice or its app_key is null, the
        // header is simply left out.
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && notice.app_key != null) {
            extraHeaders.put("App-Key", notice.app_key);
        }

        CustomWebViewClient client = new CustomWebViewClient();
        webView.setWebViewClient(client);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The spinner shows at once because the first page load only starts after the background
        // cookie task finishes.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker is created here, before onStart uses it to run the init task.
        backgroundWorker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // These listeners are cleared again in onPause.
        retryButton.setOnClickListener(this);
        fab.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);

        if (!initStarted) {
            initStarted = true;
            // The result comes back through onPostExecute, which makes the first page load.
            backgroundWorker.execute("faq_webview.init", null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieManager cookieManager = CookieManager.getInstance();
        // On API levels below 21, CookieSyncManager must be created before getInstance is called,
        // as onPause does.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        retryButton.setOnClickListener(null);
        fab.setOnClickListener(null);
        swipeRefresh.setOnRefreshListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is torn down with the fragment rather than with its view.
        Utils.destroyWebView(webView);
    }

    /**
     * Builds the page address. Example: with focusReferral true and focusPendingCoin false, the
     * result is the base link followed by ty=faq#referral. With no flag set there is no anchor.
     */
    private String buildUrl() {
        String url = Link.PROFILE_URL + "ty=faq";

        if (focusPendingCoin) {
            url += "#nocoin";
        } else if (focusReferral) {
            url += "#referral";
        } else if (focusInstall) {
            url += "#install";
        } else if (focusRetention) {
            url += "#retention";
        }

        return url;
    }

    /**
     * Used by swipe-to-refresh. It restarts from the built URL, not from the page currently shown,
     * and clears any pending retry so onPageFinished may show the WebView again.
     */
    private void reload() {
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        retryUrl = null;

        webView.loadUrl(buildUrl(), extraHeaders);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            // Support contact. If the profile has intercom set, the Intercom conversation list
            // opens. Otherwise it tries a messaging app, then a social app, then the web address,
            // in that order.
            ProfileResponse profile = ProfileFragment.getProfile();

            if (profile != null && profile.profile.intercom) {
                Intercom.client().displayConversationsList();
            } else {
                String messengerId = "com.facebook.orca";

                // When the messaging app is installed its deep link is tried, falling back to the
                // web address if no activity handles the link.
                if (Utils.isAppInstalled(messengerId)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb://messaging/100000000000000")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.facebook.com/100000000000000")));
                    }
                } else {
                    String facebookId = "com.facebook.katana";

                    Logger.debug(facebookId + ":" + Utils.isAppInstalled(facebookId));

                    // Same pattern for the second app's page link, with the same web fallback.
                    if (Utils.isAppInstalled(facebookId)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("fb://page/100000000000000")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.facebook.com/100000000000000")));
                        }
                    } else {
                        // With neither app installed, the web address is opened directly, and no
                        // ActivityNotFoundException is caught here.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.facebook.com/100000000000000")));
                    }
                }
            }
        } else if (view.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Reloads exactly the address that failed, with the same headers. retryUrl is cleared
            // afterwards so onPageFinished can show the WebView again.
            webView.loadUrl(retryUrl, extraHeaders);

            retryUrl = null;
        }
    }

    @Override
    public Result doInBackground(String action, Bundle data) {
        // Runs off the main thread. Only the init action does work: it restores cookies for every
        // domain in the test configuration, or for one domain otherwise. It always returns null,
        // so onPostExecute does not read the result.
        if (action.equals("faq_webview.init")) {
            if (Config.useTestAnalyticsId) {
                Http.restoreCookies();
            } else {
                Http.restoreCookiesForDomain(".rewardapp.example");
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(String action, Result result) {
        if (action.equals("faq_webview.init")) {
            // Runs after doInBackground has restored cookies, so the first request carries them.
            webView.loadUrl(buildUrl(), extraHeaders);
        }
    }

    /**
     * A non-static inner class, so it reads and updates the fragment's views, retryUrl and
     * extraHeaders directly.
     */
    public class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // While a failure is pending, the WebView stays hidden even though a page has finished
            // loading.
            if (retryUrl == null) {
                webView.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);

            // Stops the pull-to-refresh animation however the load was started.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The WebView is hidden until a page finishes without error, so the error view is not
            // drawn over a broken page.
            retryUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        /**
         * Takes over every navigation. The profile's terms-of-service link opens in an external
         * viewer, and any other URL is loaded again in this WebView so extraHeaders go with it.
         * Returning true stops the WebView's own load, which would not carry those headers.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                ProfileResponse profile = ProfileFragment.getProfile();

                if (profile != null && url.equals(profile.tos)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            view.loadUrl(url, extraHeaders);
            return true;
        }
    }

    /**
     * Pull-to-refresh goes through reload, which resets the error state first.
     */
    @Override
    public void onRefresh() {
        reload();
    }


}
