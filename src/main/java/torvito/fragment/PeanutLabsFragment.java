/*
 * Hosts a WebView titled "PeanutLabs" that opens the page given as "pl_url" and sends the cached
 * notice's app key as a header with each load it starts. onStart loads the page once; the client
 * keeps every link inside the view with the same headers, and on a failed load it shows an error
 * panel whose retry button reloads the failing url. goBackIfPossible lets the host step back
 * through the view's history.
 */
package torvito.fragment;

import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class PeanutLabsFragment extends Fragment implements View.OnClickListener {
    private WebView webView;
    private ProgressBar loadingIndicator;
    private LinearLayout errorView;
    private TextView errorLabel;
    private Button retryButton;
    private Toolbar toolbar;

    /**
     * Makes onStart load only on its first call, so coming back from a stopped state does not
     * reload.
     */
    private boolean started;
    private String url;
    /**
     * Non-null means the last load failed and keeps the page hidden; the retry button reloads it
     * and clears it.
     */
    private String failedUrl;
    private Map<String, String> extraHeaders = new HashMap<>();

    public static PeanutLabsFragment newInstance(Bundle bundle) {
        PeanutLabsFragment fragment = new PeanutLabsFragment();
        bundle = bundle != null ? bundle : new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("pl_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peanutlabs, container, false);

        webView = (WebView) view.findViewById(R.id.web);
        // The client and settings are set here, before onStart issues the first load.
        webView.setWebViewClient(new PeanutLabsWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = (LinearLayout) view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar becomes the activity's action bar with an up arrow.
        activity.setSupportActionBar(toolbar);

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setTitle("PeanutLabs");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The header is added before onStart's first load, so the initial request carries it.
        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse != null && noticeResponse.app_key != null) {
            extraHeaders.put("App-Key", noticeResponse.app_key);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);

        if (!started) {
            started = true;
            // When "pl_url" was absent, url is null here.
            webView.loadUrl(url, extraHeaders);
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
        // The retry listener is removed while paused and set again in onStart.
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Returns true when the view consumed the back step, and false when it has no history, leaving
     * the caller to handle back itself.
     */
    public boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            webView.loadUrl(failedUrl, extraHeaders);
            // Cleared after the reload starts, so onPageFinished can show the page unless another
            // error occurs.
            failedUrl = null;
        }
    }

    public class PeanutLabsWebViewClient extends WebViewClient {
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
            // The failing url is kept for the retry button, and the page is hidden behind the
            // error panel.
            failedUrl = failingUrl;

            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is reloaded here with the headers so the app key is sent on each
            // navigation; true stops the WebView's own loading.
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }
}
