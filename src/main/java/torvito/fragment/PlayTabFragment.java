/*
 * Shows a web page in a WebView, sends an App-Key header taken from the cached notice, and lets
 * page scripts call back into the app through a JavaScript bridge named "play". When the page has
 * not loaded, onResume starts a background job that restores cookies, and that job's onPostExecute
 * loads the page. The inner WebViewClient shares two fields with the fragment: failedUrl records
 * an error and pageLoaded records a clean finish. Retry and swipe-refresh use these fields to load
 * again. Links to matching hosts stay in the WebView, and all other links go to the system.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import torvito.util.Utils;

import com.moolocker.R;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlayTabFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks {

    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private SwipeRefreshLayout swipeRefresh;

    private BackgroundWorker worker;

    /**
     * Set to true only in onPageFinished when no error is pending. Once it is true, onResume skips
     * the init job and loadPage does nothing, so coming back to the fragment keeps the current
     * page instead of reloading it.
     */
    private boolean pageLoaded;
    /**
     * Holds the URL of the last load that reached onReceivedError. While it is non-null,
     * onPageFinished will not mark the page as loaded. Retry reloads this URL, and refresh and
     * loadPage clear it.
     */
    private String failedUrl;

    private Context context;
    /**
     * Sent with every loadUrl call in this class. It holds App-Key only when the cached notice had
     * one, and is empty otherwise.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public static PlayTabFragment newInstance(Bundle intent) {
        PlayTabFragment instance = new PlayTabFragment();
        // The given bundle itself becomes the arguments, or an empty bundle when null is passed,
        // so the arguments are never null.
        Bundle args = null;
        if (intent == null) {
            args = new Bundle();
        } else {
            args = intent;
        }

        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_chart_tab,
                container, false);
        this.webView = (WebView) view.findViewById(R.id.web);
        this.progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        this.errorView = view.findViewById(R.id.error);
        this.errorLabel = (TextView) view.findViewById(R.id.error_label);
        this.retryButton = (Button) view.findViewById(R.id.retry);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The error state is cleared before reloading so that onPageFinished can mark the
                // page as loaded again.
                failedUrl = null;
                errorView.setVisibility(View.GONE);
                webView.reload();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before any load happens, so the header is already present on the first request.
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && notice.app_key != null) {
            headers.put("App-Key", notice.app_key);
        }

        webView.setWebViewClient(new RedeemWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
        // Page scripts see this object as "play", and only its @JavascriptInterface methods can be
        // called. It is registered here because onActivityCreated runs before onResume starts the
        // first load.
        webView.addJavascriptInterface(new PlayJavascriptInterface(this.getActivity()), "play");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);

        // The init job runs on the first resume and again after any load that never finished
        // cleanly. Its onPostExecute then calls loadPage.
        if (!pageLoaded) {
            worker.execute("play_webview.init", null, this);

            CookieManager cookieManager = CookieManager.getInstance();
            // Below API 21, CookieSyncManager needs createInstance before the getInstance calls in
            // onPause and onPageFinished.
            if (Build.VERSION.SDK_INT<21) {
                CookieSyncManager.createInstance(context);
            }
            cookieManager.setAcceptCookie(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
        context = null;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onClick(View view) {
        // Reloads the exact URL that failed, with the same headers. It then clears failedUrl so
        // the next clean finish marks the page as loaded.
        if (view.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(failedUrl, headers);
            failedUrl = null;
        }
    }

    @Override
    public Result doInBackground(String name, Bundle args) {
        // Runs on the worker's background side. It restores either all cookies (test config) or
        // only those for the play domain. Null is returned because onPostExecute acts only on the
        // job name.
        if (name.equals("play_webview.init")) {
            if (Config.useTestAnalyticsId) {
                Http.restoreCookies();
            } else {
                Http.restoreCookiesForDomain(".playhost.example");
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(String name, Result result) {
        if (name.equals("play_webview.init")) {
            loadPage();
        }
    }

    private void loadPage() {
        if (!pageLoaded) {
            failedUrl = null;
            errorView.setVisibility(View.GONE);
            webView.loadUrl(getUrl(), headers);
        }
    }

    private String getUrl() {
        return Link.MOOPLAY_URL;
    }

    public class PlayJavascriptInterface {
        Activity activity;

        PlayJavascriptInterface(Activity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void performClick(String alt_tracking_url, String tracking_url) {
            if ((tracking_url.startsWith("http://") || tracking_url.startsWith("https://")) &&
                    isPlayHost(tracking_url)) {
                Intent i = new Intent(activity, WebviewActivity.class);
                i.putExtra("webview.type.page", "spin_page");
                i.putExtra("tracking_url", tracking_url);
                activity.startActivity(i);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tracking_url)));
                } catch (ActivityNotFoundException e) {
                    //use secondary url instead
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alt_tracking_url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        }
    }

    private String extractHost(String url) {
        URI uri = URI.create(url);
        return uri.getHost();
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed URL, and getHost returns null for
     * URLs without a host, such as "mailto:a". Both cases count as false.
     */
    private boolean isPlayHost(String url) {
        String host;
        try {
            host = extractHost(url);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // The host is lowercased, so "PlayHost.example" matches. The leading dot in the suffix
        // test makes "xplayhost.example" fail.
        host = host.toLowerCase(Locale.US);
        return host.equals("playhost.example") || host.endsWith(".playhost.example");
    }

    /**
     * Accepts play hosts, plus any host that equals the host of getUrl() ignoring case.
     */
    private boolean isAppHost(String url) {
        if (isPlayHost(url)) {
            return true;
        }
        try {
            String host = extractHost(url);
            String appHost = extractHost(getUrl());
            return host != null && appHost != null && host.equalsIgnoreCase(appHost);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


    public class RedeemWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();

            // If an error was recorded during this load, the error view stays up and pageLoaded
            // stays false. The next resume then runs the init job and loads again.
            if (failedUrl == null) {
                pageLoaded = true;
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            if(swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The failing URL is kept for retry. The WebView is made invisible rather than gone,
            // and the message always comes from an OFFLINE Result whatever the errorCode is.
            failedUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            Result result = new Result(torvito.core.Error.OFFLINE);
            errorLabel.setText(result.getErrorMessage());
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in both branches stops the WebView from loading the URL on its own.
            // App-host URLs are loaded again here with headers, so App-Key goes with every in-app
            // navigation.
            if (isAppHost(url)) {
                view.loadUrl(url, headers);
            } else {
                // pages of other sites are opened by the system, away from the bridge
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }
    }
}
