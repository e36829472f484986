/*
 * Hosts a WebView for the "url" argument, switching between page, loading spinner and error panel.
 * onViewCreated collects extra headers: X-Requested-With when Utils.sendBrowserRequestHeader is
 * set, and the cached notice's app key. onStart loads the page once. The client records a failing
 * url and shows the error panel, and the retry button reloads that url. Navigation stays inside
 * the view with the same headers, except store links, which are handed to an outside app before
 * the activity is finished.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Http;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class OfferWebViewFragment extends Fragment implements View.OnClickListener {
    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Makes onStart load only on its first call, so returning to a stopped fragment does not
     * reload the page.
     */
    private boolean started;
    private String url;
    /**
     * Non-null means the last load failed; onPageFinished keeps the page hidden while it is set,
     * and retry clears it.
     */
    private String failedUrl;
    /**
     * Sent with every loadUrl this class makes, including retries and intercepted links.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    public static OfferWebViewFragment newInstance(Bundle bundle) {
        OfferWebViewFragment fragment = new OfferWebViewFragment();
        bundle = bundle != null ? bundle : new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_webview, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            // Without a url the bar shows the top-up title on the primary colour with no up arrow;
            // with a url it shows the app name on dark grey with an up arrow.
            ab.setTitle(url != null ? R.string.app_name : R.string.topup_title);
            ab.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(url == null ? R.color.primary : R.color.dark_grey_background)));
            if (url != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
        }

        webView = (WebView) view.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new CustomWebViewClient());
        // Added before the first load in onStart, so the header is on the initial request.
        if (Utils.sendBrowserRequestHeader) {
            extraHeaders.put("X-Requested-With", "com.android.browser");
        }

        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse != null && noticeResponse.app_key != null) {
            extraHeaders.put("App-Key", noticeResponse.app_key);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);

        if (!started) {
            started = true;
            // A missing url loads an empty string.
            webView.loadUrl(url != null ? url : "", extraHeaders);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieManager cookieManager = CookieManager.getInstance();
        // On releases before Lollipop, the CookieSyncManager must be created before getInstance,
        // which onPause and onPageFinished call.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed while paused and set again in onStart.
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
    }

    private void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            // failedUrl is cleared after the reload starts, so the next onPageFinished reveals the
            // page unless another error sets it again.
            webView.loadUrl(failedUrl, extraHeaders);
            failedUrl = null;
        }
    }

    public class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();
            if (failedUrl == null) { // Only reveal the page when no load error was recorded
                webView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Recording the url first matters: it keeps onPageFinished from showing the page over
            // the error panel and gives retry its target.
            failedUrl = failingUrl;

            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                Http.setUserAgent(webView.getSettings().getUserAgentString());
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    if (uri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            ((Activity)view.getContext()).startActivity(intent);
                            closeActivity();
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Uri uriUrl = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + uriUrl.getHost() + "?" + uriUrl.getQuery(), extraHeaders);
                            closeActivity();
                            return true;
                        }
                    } else if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?" + uri.getQuery()));
                            startActivity(intent);
                            closeActivity();
                            return true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url, extraHeaders);
                            closeActivity();
                            return true;
                        }
                    }
                }
            }

            // Every other link, and a null url, is loaded in this view with the headers, and true
            // stops the WebView's own loading.
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }
}
