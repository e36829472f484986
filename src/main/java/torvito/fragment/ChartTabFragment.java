/*
 * Shows a chart page in an embedded WebView inside a tab, with swipe-to-refresh, a progress
 * indicator and an error panel with a retry button. On each resume before a page has loaded,
 * cookies are restored on a background worker, and when that work posts back the page is loaded
 * with an App-Key header taken from the cached notice. The WebView client toggles the progress
 * bar, marks the page loaded or records the failing URL, and retry and swipe refresh reuse that
 * state. Links to the chart's own host stay in the view, and a JavaScript bridge named community
 * lets the page open links in an in-app webview activity or externally.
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
import torvito.core.Logger;
import torvito.core.Result;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChartTabFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks {
    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;
    /**
     * Set true only by onPageFinished when no error was recorded; while it is false, every
     * onResume restarts the cookie restore and the load.
     */
    private boolean pageLoaded;
    /**
     * URL of the last load that reported an error, or null; onPageFinished uses it to tell a clean
     * finish from one that follows an error, so it is cleared before each new load.
     */
    private String failingUrl;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Extra request headers sent with every explicit loadUrl here; filled in onViewCreated, so it
     * stays empty when no cached notice key exists.
     */
    private Map<String,String> headers = new HashMap<String, String>();

    /**
     * Always attaches a non-null Bundle, creating an empty one when null is passed.
     */
    public static ChartTabFragment newInstance(Bundle args) {
        ChartTabFragment fragment = new ChartTabFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug("ChartTabFragment");
        View view = inflater.inflate(R.layout.fragment_profile_chart_tab, container, false);

        webView = (WebView) view.findViewById(R.id.web);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Clearing the recorded error first lets the reload's onPageFinished count as a success;
        // reload repeats the current page rather than going through loadPage.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                failingUrl = null;
                errorView.setVisibility(View.GONE);
                webView.reload();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.getSettings().setUserAgentString(Http.getUserAgent());

        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse != null && noticeResponse.app_key != null) {
            headers.put("App-Key", noticeResponse.app_key);
        }
        webView.setWebViewClient(new RedeemWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
        // The bridge needs the activity, which getActivity returns by this stage; the page reaches
        // it under the name community.
        webView.addJavascriptInterface(new CommunityJavascriptInterface(getActivity()), "community");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);
        // Cookie setup and the load repeat on every resume until a page finishes cleanly, so a
        // failed first load is tried again when the user comes back.
        if (!pageLoaded) {
            worker.execute("chart_webview.init", null, this);

            CookieManager cookieManager = CookieManager.getInstance();
            // Below API 21 the CookieSyncManager singleton is created here before onPageFinished
            // syncs it and onPause stops it.
            if (Build.VERSION.SDK_INT < 21) {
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

    /**
     * Captured in onAttach and used to create the CookieSyncManager; dropped in onDestroy.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Reloads the last failing URL with the headers, then clears failingUrl so the resulting
        // onPageFinished shows the page and sets pageLoaded.
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(failingUrl, headers);
            failingUrl = null;
        }
    }

    // Prepares the cookies before the page is loaded
    @Override
    public Result doInBackground(String s, Bundle bundle) {
        // With logging enabled all stored cookies are restored, otherwise only those for the
        // chart's domain; the null result is not read by onPostExecute.
        if (s.equals("chart_webview.init")) {
            if (Config.loggingEnabled) {
                Http.restoreCookies();
            } else {
                Http.restoreCookiesForDomain(".getmoocash.com");
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(String s, Result result) {
        // Loading waits for the cookie restore so the first request already carries the restored
        // cookies.
        if (s.equals("chart_webview.init")) {
            loadPage();
        }
    }

    private void loadPage() {
        if (!pageLoaded) {
            failingUrl = null;
            errorView.setVisibility(View.GONE);
            webView.loadUrl(getUrl(), headers);
        }
    }

    private String getUrl() {
        return Link.CHART_URL;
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
            // A finish after an error keeps the error panel up and the WebView invisible; only a
            // clean finish reveals the page.
            if (failingUrl == null) {
                pageLoaded = true;
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            // The refresh spinner stops whether the load succeeded or failed.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description,
                                    final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The parameter shadows the field, so the qualified name is needed; the stored URL
            // blocks onPageFinished from revealing the page and gives retry its target.
            ChartTabFragment.this.failingUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            // Every error code and description leads to the same offline message.
            Result result = new Result(torvito.core.Error.OFFLINE);
            errorLabel.setText(result.getErrorMessage());
            errorView.setVisibility(View.VISIBLE);
        }

        // Pages of the chart's own site stay here with the headers; others are opened by the system.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Hosts are compared case-insensitively, so a link differing only in host case stays
            // here, while a subdomain of the chart host goes out. Returning true means the WebView
            // never follows a link by itself; same-host pages are loaded explicitly so the headers
            // go with them.
            String host = Uri.parse(url).getHost();
            if (host != null && host.equalsIgnoreCase(Uri.parse(getUrl()).getHost())) {
                view.loadUrl(url, headers);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }
    }

    /**
     * A malformed string makes URI.create throw IllegalArgumentException; a URL without a host
     * gives null, which isOwnHost treats as foreign.
     */
    private String extractHost(String url) {
        URI uri = URI.create(url);
        return uri.getHost();
    }

    private boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        // The Locale.US lowercase makes the check case-insensitive regardless of device locale; a
        // match needs the exact domain or a dot before it, so a host that merely ends with the
        // same letters without the dot does not match.
        String h = host.toLowerCase(Locale.US);
        return h.equals("getmoocash.com") || h.endsWith(".getmoocash.com");
    }
    public class CommunityJavascriptInterface {
        Activity activity;

        CommunityJavascriptInterface(Activity ctx) {
            activity = ctx;
        }

        // Own-domain web links open in the in-app webview, everything else externally
        @JavascriptInterface
        public void performClick(String fallback, String remote) {
            // Only http and https links are host-checked; for example an https link on a subdomain
            // opens WebviewActivity with tracking_url set and the blog title, while any other
            // scheme or a foreign host goes to ACTION_VIEW.
            if ((remote.startsWith("http://") || remote.startsWith("https://")) && isOwnHost(extractHost(remote))) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", remote);
                intent.putExtra("webview.title", ResourcesUtil.getString(R.string.blog));
                activity.startActivity(intent);
            } else {
                Intent intent;
                // When no app handles the remote link, the fallback URL is tried, and if that also
                // has no handler nothing is opened.
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(remote));
                    ChartTabFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                    try {
                        ChartTabFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        }
    }
}
