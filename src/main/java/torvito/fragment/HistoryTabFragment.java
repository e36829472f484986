/*
 * Shows the user's offer history in a RecyclerView with loading, empty and error states, for one
 * history type taken from the arguments (-1 when absent). The adapter and a ProfileBackend are
 * stored in the BackgroundWorker under fixed keys, so a recreated view reuses them; both are
 * released in onDestroy. Each resume starts a background fetch of the profile and then the
 * history. On success the adapter receives the history together with stored sync rows for pending
 * apps, and the sync service is started. Back on the main thread the result chooses the list, an
 * empty message or an error with retry; a filled list also requests native ads.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.PendingActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryAdapter;
import torvito.backend.InstalledBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.HistoryResponse;
import torvito.common.Ad;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.service.SyncService;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryTabFragment extends Fragment implements View.OnClickListener, HistoryAdapter.Listener, Ad.NativeAdsListener, BackgroundWorker.Callbacks {

    private HistoryAdapter adapter;

    private RecyclerView recyclerView;
    private View loadingView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private BackgroundWorker backgroundWorker;
    private ProfileBackend profileBackend;

    /**
     * Static, so it is shared by all instances. It is set from outside through setRefreshPending
     * and consumed only by an instance whose historyType is -1, which clears its adapter before
     * the next load.
     */
    private static boolean refreshPending = false;

    private int historyType;

    public static HistoryTabFragment newInstance(Bundle args) {
        HistoryTabFragment fragment = new HistoryTabFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static void setRefreshPending(boolean value) {
        refreshPending = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // -1 is the value used when no type argument was passed.
        historyType = -1;

        if (args != null) {
            if (args.containsKey("type")) {
                historyType = args.getInt("type");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Newly added rows fade in over 1000 ms.
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);

        loadingView = view.findViewById(R.id.loading);

        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);

        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        backgroundWorker = new BackgroundWorker(getActivity());

        // Reuses objects stored under these keys, so a recreated view keeps the already-loaded
        // list instead of starting empty.
        profileBackend = (ProfileBackend) backgroundWorker.get("profile_backend.history");
        if (profileBackend == null) {
            profileBackend = new ProfileBackend(getContext(), historyType);
            backgroundWorker.put("profile_backend.history", profileBackend);
        }

        adapter = (HistoryAdapter) backgroundWorker.get("history_adapter");
        if (adapter == null) {
            adapter = new HistoryAdapter(getContext(), this, historyType);
            backgroundWorker.put("history_adapter", adapter);
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the adapter here makes loadHistory show the full loading state, because the
        // item count is then zero.
        if (refreshPending && historyType == -1) {
            refreshPending = false;

            adapter.clear();
        }

        // History is fetched again on every resume.
        loadHistory();
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled before the stored objects are removed and released, so a running
        // fetch does not fill the adapter released below.
        if (backgroundWorker != null) {
            // A fetch still running would fill the adapter released below.
            backgroundWorker.cancel("profile_backend.get_history");
            backgroundWorker.remove("history_adapter");
            backgroundWorker.remove("profile_backend.history");
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (profileBackend != null) {
            profileBackend.clearHistoryCache();
            profileBackend = null;
        }
    }

    private void loadHistory() {
        // The loading and spinner state is shown only while the list is empty, so existing rows
        // stay visible during a refresh.
        if (adapter.getItemCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        backgroundWorker.execute("profile_backend.get_history", null, this);
    }

    @Override
    public Result doInBackground(String action, Bundle data) {
        if (action.equals("profile_backend.get_history")) {
            // profileBackend is checked again at each step because onDestroy can set it to null
            // while this runs on another thread.
            if (profileBackend == null) return null;

            // The profile is fetched first. A failure is returned unchanged and skips the history
            // request.
            Result result = profileBackend.fetchProfile(null);

            if (result.isSuccess()) {
                if (profileBackend == null) return null;

                result = profileBackend.fetchHistory();

                if (result.isSuccess()) {
                    HistoryResponse response = (HistoryResponse) result.getData();

                    // The response counts as empty only when both lists are present and have zero
                    // entries; a null list does not count as empty.
                    boolean isEmpty = false;
                    if ((response.pending != null && response.pending.length == 0) &&
                            (response.completed != null && response.completed.length == 0)) {
                        isEmpty = true;
                    }

                    if (!isEmpty) {
                        List<String> packageIds = new ArrayList<>();
                        Map<String, SyncTable> syncTables = new HashMap<>();

                        // Only pending entries that are Ad objects contribute app ids. Example:
                        // ids a and b'c give the condition app_id IN ('a','b''c').
                        if (response.pending != null && response.pending.length > 0) {
                            for (Object item : response.pending) {
                                if (item instanceof torvito.backend.model.Ad) {
                                    String appId = ((torvito.backend.model.Ad) item).app_id;
                                    // Escape quotes, the ids are placed inside an SQL string literal
                                    packageIds.add(appId == null ? null : appId.replace("'", "''"));
                                }
                            }
                        }

                        if (!packageIds.isEmpty()) {
                            for (SyncTable table : SyncTable.find(SyncTable.class, "app_id IN ('" +
                                    TextUtils.join("','", packageIds) + "')")) {
                                // Rows are keyed by app id, so a later row with the same id
                                // replaces an earlier one.
                                syncTables.put(table.getAppId(), table);
                            }
                        }

                        adapter.setHistory(response, syncTables);

                        // getContext is null once the fragment is detached, so the sync service is
                        // started only while the fragment is attached.
                        if (getContext() != null) {
                            Intent intent = new Intent(getContext(), SyncService.class);
                            getContext().startService(intent);
                        }
                    }

                    // The data is a Boolean. true tells onPostExecute to show the empty-history message
                    // instead of the list.
                    return new Result(null, isEmpty);
                }
            }

            // A failed profile or history fetch reaches onPostExecute with its error message.
            return result;
        } else if (action.equals("installed_backend.post_open_app")) {
            try {
                // Waits ten seconds before reporting the opened app. An interrupt ends the wait
                // early, and the report is still sent.
                Thread.sleep(10000);
            } catch (InterruptedException ignore) {}

            // The Ad is rebuilt from the JSON that onAdClick put into the bundle.
            InstalledBackend.postOpenedApp(App.getGson().fromJson(data.getString("ad"), torvito.backend.model.Ad.class), Utils.currentTimestamp(),
                    data.getBoolean("retention"));

            return new Result(null);
        }

        return null;
    }

    @Override
    public void onPostExecute(String action, Result result) {
        if (action.equals("profile_backend.get_history")) {
            progressBar.setVisibility(View.GONE);

            if (result.isSuccess()) {
                // The cast assumes a success result carries the Boolean built from isEmpty in
                // doInBackground.
                if ((boolean) result.getData()) { // Response is empty
                    // The empty message reuses the error panel, with the retry button hidden.
                    retryButton.setVisibility(View.GONE);
                    errorLabel.setText(R.string.history_tab_empty);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    // Native ads are requested only once real rows are shown; they arrive in
                    // onNativeAdsLoaded.
                    Ad.loadNativeAdsList(getContext(), this);

                    recyclerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // On failure the list is hidden and the server's error message is shown with
                // retry.
                recyclerView.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                errorLabel.setText(result.getErrorMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPendingClick(int historyType) {
        Intent intent = new Intent(getContext(), PendingActivity.class);
        intent.putExtra("type", historyType);
        startActivity(intent);
    }

    @Override
    public void onAdClick(torvito.backend.model.Ad ad) {
        // Opens the advertised app through its launch intent. When the app has no launch intent,
        // or starting it fails, a snackbar reports it instead.
        PackageManager pm = getContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(ad.app_id);

        if (intent != null) {
            try {
                startActivity(intent);

                InstalledBackend.queueApp(getContext(), ad, 5);

                // A delayed open report is started only for ads whose retention is on and active
                // and whose reward is above zero coins.
                if (backgroundWorker != null && ad.retention && ad.retention_active &&
                        ad.retention_coin > 0) {
                    Bundle args = new Bundle();
                    args.putString("ad", App.getGson().toJson(ad));
                    args.putBoolean("retention", true);

                    backgroundWorker.executeParallel("installed_backend.post_open_app", args, this);
                }

                return;
            } catch (ActivityNotFoundException ignore) {}
        }

        String notFoundMessage = getString(R.string.package_not_found);
        if (getContext() != null) {
            // For type -1 the snackbar is anchored to this fragment's view; for other types it is
            // anchored to the activity's container.
            if (historyType == -1) {
                Utils.showSnackbar(notFoundMessage, getView());
            } else {
                Utils.showSnackbar(notFoundMessage,
                        getActivity().findViewById(R.id.container));
            }
        }
    }

    @Override
    public void onFaqClick(String tag) {
        // Opens the help page, with the tag passed as a boolean extra set to true.
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "faq.page");
        intent.putExtra(tag, true);
        startActivity(intent);
    }

    @Override
    public void onSpinClick(torvito.backend.model.Ad ad) {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "spin_page");
        intent.putExtra("spin_url", ad.spin_url);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Retry runs the same fetch again, and loadHistory hides the error panel when the list is
        // empty.
        if (view.getId() == R.id.retry) {
            loadHistory();
        }
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        // Ads can arrive after onDestroy has set the adapter to null, hence the check.
        if (adapter != null) {
            adapter.setNativeAds(nativeAds);
        }
    }
}
