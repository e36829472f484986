/*
 * Shows the chart page in a WebView, with a loading indicator, an error view with a retry button,
 * and pull-to-refresh. onViewCreated adds an App-Key header from the cached notice and installs
 * the web client and a JavaScript bridge named "community". On each resume until a page has
 * loaded, BackgroundWorker restores cookies off the main thread under the action
 * "chart_webview.init", and then onPostExecute loads the chart URL with the headers.
 * CustomWebViewClient shares failedUrl and pageLoaded with the fragment: a load error records the
 * failing URL and shows the error view, and a finished load with no error recorded marks the page
 * as loaded. Links within the community hosts stay in the WebView; all others are handed to the
 * system.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommunityTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private BackgroundWorker worker;
    /**
     * URL of the last load error, or null when no error is pending. onPageFinished shows the
     * WebView only while this is null, and the retry button reloads this URL.
     */
    private String failedUrl;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set to true once a page finishes without error and never reset here. It stops onResume and
     * onPostExecute from loading again, so coming back to the tab keeps the current page.
     */
    private boolean pageLoaded;

    // headers to be included when loading webpage
    private Map<String, String> headers = new HashMap<>();

    public static CommunityTabFragment newInstance(Bundle args) {
        CommunityTabFragment fragment = new CommunityTabFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_chart_tab, container, false);

        webView = (WebView) rootView.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NoticeResponse cachedNotice = NoticeBackend.getCachedNotice();
        // The header is added only when a cached notice with an app key exists; otherwise pages
        // load with an empty header map. The same map is passed to every loadUrl call.
        if (cachedNotice != null  && cachedNotice.app_key != null) {
            headers.put("App-Key", cachedNotice.app_key);
        }

        webView.setWebViewClient(new CustomWebViewClient());

        // Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // make it an accessible global variable for page scripts
        webView.addJavascriptInterface(new CommunityJavascriptInterface(), "community");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker is built from the activity here. onResume relies on it being ready.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on each resume, as onPause takes them off.
        retryButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        if (!pageLoaded) {
            worker.execute("chart_webview.init", null, this);

            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, CookieSyncManager must be created before onPause and onPageFinished
            // call its getInstance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }
            cookieManager.setAcceptCookie(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        refreshLayout.setOnRefreshListener(null);

        // Stops cookie syncing while the fragment is paused.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is released together with the fragment.
        Utils.destroyWebView(webView);
    }

    private String getChartUrl() {
        return Link.CHART_URL;
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed URL, and getHost can return null,
     * for example when the URL has no authority part.
     */
    private String extractHost(String url) {
        URI uri = URI.create(url);
        return uri.getHost();
    }

    /**
     * Accepts only http or https URLs whose host matches the chart URL's host ignoring case, or
     * equals the fixed domain, or is a subdomain of it. The leading dot in the suffix check
     * requires a dot boundary, so a host that only ends in the same letters is rejected. A parse
     * failure or a missing host returns false.
     */
    private boolean isCommunityUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        String host;
        String chartHost;
        try {
            host = extractHost(url);
            chartHost = extractHost(getChartUrl());
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // The host is lower-cased so the fixed-domain checks ignore case, just as the chart-host
        // check does.
        host = host.toLowerCase(Locale.US);
        return (chartHost != null && host.equalsIgnoreCase(chartHost))
                || host.equals("rewardsite.example")
                || host.endsWith(".rewardsite.example");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                // hide error view, and show loading view, then reload webview with failed url
                errorView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
                // loadUrl returns before the page loads, so failedUrl is already null when
                // onPageFinished runs, unless the retry fails again and onReceivedError sets it.
                webView.loadUrl(failedUrl, headers);
                failedUrl = null;
                break;
        }
    }

    @Override
    public Result doInBackground(String action, Bundle data) {
        // With the test analytics id, all cookies are restored; otherwise only those for the
        // community domain are. The null result is not used by onPostExecute.
        switch (action) {
            case "chart_webview.init":
                if (Config.useTestAnalyticsId) {
                    Http.restoreCookies();
                } else {
                    Http.restoreCookiesForDomain(".rewardsite.example");
                }
                break;
        }
        return null;
    }

    @Override
    public void onPostExecute(String action, Result result) {
        switch (action) {
            case "chart_webview.init":
                // pageLoaded is checked again because another resume can queue a second init
                // before the first load finishes.
                if (!pageLoaded) {
                    // A new load leaves the last error behind.
                    failedUrl = null;
                    errorView.setVisibility(View.GONE);
                    webView.loadUrl(getChartUrl(), headers);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the current page in place. The spinner stops in onPageFinished.
        if (webView != null) {
            // The refresh spinner is stopped in onPageFinished. A new load leaves the last error
            // behind.
            failedUrl = null;
            errorView.setVisibility(View.GONE);
            webView.reload();
        }
    }

    /**
     * Web view client that keeps the loading and error views in sync with page loads.
     */
    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The indicator is shown for every page start, including navigation within the site.
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Writes the cookies from this load to storage.
            CookieSyncManager.getInstance().sync();

            // if no error page, show webview
            if (failedUrl == null) {
                pageLoaded = true;
                webView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedUrl = failingUrl;
            loadingIndicator.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the WebView's layout space while the error view is
            // shown.
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Loading community URLs by hand keeps the headers on navigation within the site.
            // Returning true in every case means the WebView never navigates on its own, and a URL
            // no app can open is ignored.
            if (isCommunityUrl(url)) {
                view.loadUrl(url, headers);
                return true;
            }
            // pages outside the community site are opened by the system
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no application can handle this url
            }
            return true;
        }

    }

    /**
     * Exposed to page scripts as the global "community". A community target opens the in-app
     * WebviewActivity; any other target is opened with ACTION_VIEW, and backupUrl is tried when no
     * app can handle the target.
     */
    public class CommunityJavascriptInterface {

        @JavascriptInterface
        public void performClick(String backupUrl, String targetUrl) {
            if (isCommunityUrl(targetUrl)) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", targetUrl);
                intent.putExtra("webview.title", ResourcesUtil.getString(R.string.blog));
                startActivity(intent);
            } else {
                // targetUrl is either an external url or a deeplink.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backupUrl));
                    startActivity(intent);
                }
            }
        }

    }

}
