/*
 * Shows one web page inside the fragment under its own toolbar, and sends an App-Key header taken
 * from the cached notice on every load it starts. onCreate takes url and title from the arguments,
 * and subclasses may overwrite them after calling super. onCreateView binds the views,
 * onViewCreated sets up the WebView, and onStart starts the first load. PageWebViewClient switches
 * between spinner, page and error panel, and failedUrl is the state its error callback shares with
 * onPageFinished and the retry click.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain web page: loads the "url" argument with the App-Key header under the "webview.title"
 * title, and shows an error panel with retry when a load fails.
 */
public class WebviewFragment extends Fragment implements View.OnClickListener {
    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private boolean started;
    /**
     * Protected so a subclass can replace them in its own onCreate, before onStart uses url for
     * the first load.
     */
    protected String url;
    protected String title;
    /**
     * Set by a load error and cleared once retry reloads it. While it is set, onPageFinished
     * leaves the page hidden and the error panel showing.
     */
    private String failedUrl;
    /**
     * Filled in onViewCreated and passed with every loadUrl in this class, including links
     * followed from the page. It stays empty when there is no cached notice or app key.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    public static WebviewFragment newInstance(Bundle bundle) {
        WebviewFragment fragment = new WebviewFragment();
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
            title = bundle.getString("webview.title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast needs the host to be an AppCompatActivity. This fragment's toolbar then
        // replaces the activity's action bar.
        activity.setSupportActionBar(toolbar);

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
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

        webView.setWebViewClient(new PageWebViewClient());

        // Read when the view is created, so the header holds whatever app key was cached at that
        // moment.
        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse != null && noticeResponse.app_key != null) {
            extraHeaders.put("App-Key", noticeResponse.app_key);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The spinner is shown from the start, before onStart issues the first load.
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);

        // The page is loaded once per fragment instance, not on every onStart.
        if (!started) {
            started = true;
            webView.loadUrl(url, extraHeaders);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager must be created before getInstance is used, and
        // onPause and onPageFinished both call getInstance.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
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
        // Utils.destroyWebView detaches the WebView from its parent before destroying it, so it
        // can't be used afterwards.
        Utils.destroyWebView(webView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            // Reloads the URL that the error callback reported, sending the headers again;
            // clearing failedUrl lets the next onPageFinished reveal the page.
            webView.loadUrl(failedUrl, extraHeaders);
            failedUrl = null;
        }
    }

    /**
     * WebView calls these on the UI thread, so they can change the views directly.
     */
    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Writes the cookies the page set to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // While a failed load waits for retry, the page stays hidden and the error panel stays
            // up.
            if (failedUrl == null) {
                webView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedUrl = failingUrl;

            loadingIndicator.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the WebView's space in the layout.
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links followed in the page load in this WebView with the App-Key header. Returning
            // true tells WebView that the load is already handled.
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }
}
