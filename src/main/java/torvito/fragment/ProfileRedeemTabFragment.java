/*
 * Shows the redeem page in a WebView inside a profile tab, with pull-to-refresh and a retry panel
 * for load errors. On resume, while no page has loaded, a background task restores stored cookies,
 * and its completion loads the redeem URL, built from locale, device and carrier values, with an
 * App-Key header taken from the cached notice. Links on the redeem host stay in the WebView with
 * those headers, and other links go to the system. A page script can open a tracking URL in a
 * separate activity through the "redeem" bridge. A local broadcast, or the static pending flag
 * read on resume, rebuilds the fragment by detaching and reattaching it.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.Countries;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileRedeemTabFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks {
    /**
     * Set in onAttach, which runs before the other lifecycle methods here; it is used for cookie
     * setup, the bridge's activity launch and unregistering the receiver.
     */
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;
    /**
     * True once a page finishes with no pending failure. While it is false, onResume restarts the
     * cookie task and loadRedeemPage loads the URL; refresh clears it.
     */
    private boolean pageLoaded;
    /**
     * URL of the last load error, kept for the retry button. While it is non-null, onPageFinished
     * neither marks the page loaded nor hides the error panel.
     */
    private String failedUrl;
    private SwipeRefreshLayout swipeRefresh;
    private Listener listener;
    private BroadcastReceiver receiver;

    private AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Script-result callbacks keyed by request id; onJsAlert removes each one when its answer
     * arrives.
     */
    private Map<Integer, EvalCallback> callbacks = new HashMap<>();
    /**
     * Passed with every loadUrl call in this fragment; it stays empty when no cached notice
     * carries an app key, and the page then loads without that header.
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Static, so it can be set while no instance is showing; the next onResume of any instance
     * consumes it and calls refresh.
     */
    private static boolean reloadPending;

    public static ProfileRedeemTabFragment newInstance() {
        Bundle args = new Bundle();

        ProfileRedeemTabFragment fragment = new ProfileRedeemTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void setReloadPending(boolean reloadPending) {
        ProfileRedeemTabFragment.reloadPending = reloadPending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) view.findViewById(R.id.web);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload takes no header map, so this call does not add the App-Key header itself.
                webView.reload();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notice is read from cache only; if none is cached, or it has no app key, loads go
        // without the header.
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && notice.app_key != null) {
            headers.put("App-Key", notice.app_key);
        }

        webView.setWebViewClient(new RedeemWebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, before onResume starts the cookie task whose completion triggers the
        // first load.
        webView.addJavascriptInterface(new RedeemJavascriptInterface(getActivity()), "redeem");

        worker = new BackgroundWorker(getActivity());

        // The host activity must implement Listener, or this cast throws ClassCastException.
        listener = (Listener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);
        // A resume after a page has finished keeps the current page instead of restoring cookies
        // and loading again.
        if (!pageLoaded) {
            worker.execute("redeem_webview.init", null, this);

            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, CookieSyncManager must be created before getInstance is used in
            // onPause and onPageFinished.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
            }
            cookieManager.setAcceptCookie(true);
        }
        // The flag is cleared before refresh, so the rebuilt fragment's next onResume does not
        // refresh again.
        if (reloadPending) {
            reloadPending = false;
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // refresh rebuilds the view, so each WebView goes with its own view.
        Utils.destroyWebView(webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the cookie-restore task that onResume may have started.
        worker.cancel("redeem_webview.init");

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;

        // A "webview.receiver" broadcast rebuilds this tab and then tells the host through
        // Listener.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
                listener.onRefreshRequested();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("webview.receiver"));
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Retries the exact URL that failed, with the same headers. Clearing failedUrl lets
            // the next onPageFinished mark the page loaded.
            webView.loadUrl(failedUrl, headers);
            failedUrl = null;
        }
    }

    @Override
    public Result doInBackground(String tag, Bundle params) {
        if (tag.equals("redeem_webview.init")) {
            // With the test flag, all stored cookies are restored; otherwise only those for the
            // rewards domain. No result is returned, so onPostExecute keys off the tag alone.
            if (Config.useTestAnalyticsId) {
                Http.restoreCookies();
            } else {
                Http.restoreCookiesForDomain(".rewards.example");
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(String tag, Result result) {
        if (tag.equals("redeem_webview.init")) {
            loadRedeemPage();
        }
    }

    // Detaches and reattaches this fragment so its view and page are rebuilt.
    public void refresh() {
        // Cleared first, so the reattached instance's onResume restarts the cookie task and the
        // page load.
        pageLoaded = false;
        // The manager is null when the fragment is not attached; in that case only the flag is
        // cleared.
        if (getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        }
    }

    private void loadRedeemPage() {
        // Skips the load when a page has already finished.
        if (!pageLoaded) {
            webView.loadUrl(buildRedeemUrl(), headers);
        }
    }

    private String buildRedeemUrl() {
        // ty, pms and sp are always set. dc is set only when the country code is non-null and
        // found in Countries, and imei only when a device id is available. The buildQuery result
        // is appended to CASHOUT_URL as is.
        String url = Link.CASHOUT_URL;
        Map<String, String> params = new HashMap<>();
        params.put("ty", "redeem");
        String countryCode = Utils.getCountryCode();
        if (countryCode != null) {
            int index = Countries.indexOf(countryCode);
            if (index >= 0) {
                params.put("dc", "+" + Countries.dialCodes[index]);
            }
        }
        // The value has the form "Timezone:<zone name>, <device info>".
        params.put("pms", "Timezone:" + Utils.getTimeZoneName() + ", " + Utils.getDeviceInfo());
        String deviceId = Utils.getDeviceId(getContext());
        if (deviceId != null) {
            params.put("imei", deviceId);
        }
        params.put("sp", Utils.getNetworkOperatorName());
        url += Utils.buildQuery(params);
        return url;
    }

    /**
     * Drives the spinner, the error panel and pageLoaded from page events, and routes link clicks
     * by host.
     */
    public class RedeemWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Writes cookies set by the page to storage.
            CookieSyncManager.getInstance().sync();

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            // A load that reported an error also finishes, so the error panel stays up and
            // pageLoaded stays false until retry clears failedUrl.
            if (failedUrl == null) {
                pageLoaded = true;
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.no_internet_connection);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // The host match ignores case; a URL with no host, such as a data: URL, takes the else
            // branch.
            if (host != null && host.equalsIgnoreCase(Uri.parse(Link.CASHOUT_URL).getHost())) {
                view.loadUrl(url, headers);
            } else {
                // pages of other sites are opened by the system, without the App-Key or the bridge
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            // True in both branches, so the WebView never loads a clicked URL by itself; same-host
            // loads go through loadUrl so the headers are attached.
            return true;
        }
    }

    /**
     * Exposed to page scripts as the "redeem" object.
     */
    public class RedeemJavascriptInterface {
        Activity activity;

        /** Instantiate the interface and set the context */
        RedeemJavascriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void performClick(String trackingUrl) {
            // Uses the attached context rather than the stored activity, and opens WebviewActivity
            // marked as a redeem page with the tracking URL in its extras.
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("webview.type.page", 
                    "redeem.type.page");
            intent.putExtra("tracking_url",
                    trackingUrl);
            context.startActivity(intent);
        }
    }

    /**
     * Treats an alert whose text starts with a numeric id as the answer for the callback stored
     * under that id.
     */
    public class DialogWebChromeClient extends WebChromeClient {
        // The alert message is "<requestId>|<value>"; the value is passed to the matching callback.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Confirming closes the alert without a dialog, for tagged and untagged messages
            // alike.
            result.confirm();
            // Example: "7|a|b" splits into ["7","a","b"], and id 7 gets "a|b" because the loop
            // rejoins every part after the first. "7|" splits into just ["7"], so the value is an
            // empty string.
            String[] responses = message.split("\\|");
            int requestId;
            try {
                requestId = Integer.parseInt(responses[0]);
            } catch (NumberFormatException e) {
                // an alert of the page itself, not an answer to evaluateJs
                return true;
            }
            // remove rather than get, so each id fires once; an unknown id is ignored.
            EvalCallback callback = callbacks.remove(requestId);
            if (callback != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < responses.length; i++) {
                    if (i > 1) {
                        builder.append("|");
                    }
                    builder.append(responses[i]);
                }
                callback.onResult(builder.toString());
            }
            return true;
        }
    }

    /**
     * Implemented by the host activity, which is told when a broadcast rebuilds this tab.
     */
    public interface Listener {
        void onRefreshRequested();
    }

    public interface EvalCallback {
        void onResult(String response);
    }
}
