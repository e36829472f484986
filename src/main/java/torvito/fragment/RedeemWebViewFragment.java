/*
 * Hosts a cashout flow in a WebView. The page URL comes from the "url" argument, extended with a
 * dial code and carrier, and is loaded with an App-Key header once a background task has restored
 * cookies. After every finished page, the fragment reads the page's moolocker value through an
 * alert round trip (evaluateJs writes a tagged alert, and DialogWebChromeClient routes it back to
 * the callback). A non-empty JSON answer marks the fragment redeemed, logs an Intercom event when
 * credits are positive, and finishes the activity when the page reports the redeem done. Same-host
 * links stay in the WebView; the profile's terms link and links to other hosts go to the system.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.RedeemResponse;
import torvito.common.Countries;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.moolocker.R;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RedeemWebViewFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks {
    /**
     * Static, so the last attached context is shared by all instances; onResume uses it to create
     * the pre-Lollipop CookieSyncManager.
     */
    private static Context appContext;
    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;
    /**
     * Set as soon as onStart starts the load, not when a page finishes, so a later stop and start
     * does not load again.
     */
    private boolean pageLoaded;
    private String failedUrl;
    private String url;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Public; set when a non-empty moolocker answer is parsed, and nothing in this class clears
     * it.
     */
    public boolean redeemed = false;

    /**
     * Source of evaluateJs request ids; incrementAndGet makes the first id 1.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    private Map<Integer, EvalCallback> callbacks = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    /**
     * Set by the first non-empty answer and never cleared; parsing still also needs the current
     * answer to be non-empty.
     */
    private boolean hasResult = false;
    private boolean started = false;

    public static RedeemWebViewFragment newInstance(Bundle args) {
        RedeemWebViewFragment fragment = new RedeemWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_webview, container, false);

        // The argument may be absent; the up button is shown only when it is present.
        url = getArguments().getString("url");

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The host must be an AppCompatActivity, or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        if (url != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) view.findViewById(R.id.web);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && notice.app_key != null) {
            headers.put("App-Key", notice.app_key);
        }

        webView.setWebViewClient(new RedeemWebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // DOM storage is enabled for the cashout page's scripts, in addition to JavaScript.
        webSettings.setDomStorageEnabled(true);
        // The spinner shows from the start, before the cookie task begins.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());

        // Page scripts reach performClick through the "cashout" object.
        webView.addJavascriptInterface(new CashoutJavascriptInterface(), "cashout");
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);
        // The cookie task and page load start at most once per fragment instance, since pageLoaded
        // is never cleared.
        if (!pageLoaded) {
            pageLoaded = true;
            worker.execute("redeem_fragment.init", null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(appContext);
        }
        // Cookies are accepted on each resume, so the page's session cookies can be stored.
        cookieManager.setAcceptCookie(true);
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
        worker.cancel("redeem_fragment.init");
        // The WebView is destroyed together with the fragment here, not when the view goes.
        Utils.destroyWebView(webView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    // Evaluates a JS expression; its value comes back through an alert tagged with the request id.
    protected void evaluateJs(String jsCode, EvalCallback callback) {
        // Example: with id 3 and jsCode "moolocker", the page runs alert((function(){return '3|' +
        // moolocker})()), so the alert text is "3|" followed by the value as a string.
        int requestId = requestCounter.incrementAndGet();
        callbacks.put(requestId, callback);
        // jsCode is inserted verbatim after "+", so it must be a single JavaScript expression.
        webView.loadUrl("javascript:alert((function(){return '" + requestId + "|' + " + jsCode + "})())");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(failedUrl, headers);
            failedUrl = null;
        }
    }

    @Override
    public Result doInBackground(String tag, Bundle params) {
        // With the test flag, all stored cookies are restored; otherwise only those for the
        // rewards domain.
        if (Config.useTestAnalyticsId) {
            Http.restoreCookies();
        } else {
            Http.restoreCookiesForDomain(".rewards.example");
        }
        return null;
    }

    @Override
    public void onPostExecute(String tag, Result result) {
        if (tag.equals("redeem_fragment.init")) {
            loadPage();
        }
    }

    private void loadPage() {
        webView.loadUrl(buildUrl(), headers);
    }

    private String buildUrl() {
        Map<String, String> params = new HashMap<>();
        // dc is added only when the country code is found in Countries; sp is always added.
        int index = Countries.indexOf(Utils.getCountryCode());
        if (index >= 0) {
            params.put("dc", "+" + Countries.dialCodes[index]);
        }
        params.put("sp", Utils.getNetworkOperatorName());
        // The query is joined with "&", so the url argument must already carry a query part for
        // the result to stay well formed.
        return url + "&" + Utils.buildQuery(params);

    }

    public class CashoutJavascriptInterface {
        CashoutJavascriptInterface() {
        }

        @JavascriptInterface
        public void performClick(String trackingUrl) {
            // Opens the tracking URL in whichever app handles it, rather than in this WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trackingUrl)));
        }
    }

    public class RedeemWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();

            // The page is shown on every finish, whether or not failedUrl is set.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Runs after every finished page, including each same-host navigation, so any page of
            // the flow can report a result.
            evaluateJs("moolocker", new EvalCallback() {
                @Override
                public void onResult(String response) {
                    if (!response.isEmpty()) {
                        hasResult = true;
                    }
                    if (hasResult && !response.isEmpty()) {
                        // The answer must be JSON matching RedeemResponse. For example, credits 50
                        // on a URL with cty=gift logs "redeem" with amount 50 and type "gift";
                        // without cty, the type is null.
                        RedeemResponse result = App.getGson().fromJson(response, RedeemResponse.class);
                        redeemed = true;
                        if (result.credits > 0) {
                            Map<String, Object> trackingParams = new HashMap<>();
                            trackingParams.put("amount", result.credits);
                            // This url is the finished page's address, not the fragment's url
                            // argument.
                            Uri uri = Uri.parse(url);
                            String type = uri.getQueryParameter("cty");
                            trackingParams.put("type", type);
                            Intercom.client().logEvent("redeem", trackingParams);
                        }
                        // A true redeem flag closes the host activity.
                        if (result.redeem) {
                            getActivity().finish();
                        }
                    }
                }
            });

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The profile's terms link opens outside the WebView even when it is on the same host.
            if (url != null) {
                ProfileResponse profile = ProfileFragment.getProfile();
                if (profile != null && url.equals(profile.tos)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
            String host = Uri.parse(url).getHost();
            // Compares against the fragment's url argument, not the clicked link, which shadows it
            // under the same name.
            if (host != null && host.equalsIgnoreCase(Uri.parse(RedeemWebViewFragment.this.url).getHost())) {
                view.loadUrl(url, headers);
            } else {
                // pages of other sites are opened by the system, without the App-Key
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            // True in every branch, so same-host pages load only through loadUrl, with the headers
            // attached.
            return true;
        }
    }

    /**
     * Routes answers written by evaluateJs back to their callbacks, keyed by the numeric id before
     * the first "|".
     */
    public class DialogWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            // Example: "4|{"a":1}" gives id 4 and the value {"a":1}; any further "|" inside the
            // value is restored by the loop below.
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

    public interface EvalCallback {
        void onResult(String response);
    }
}
