/*
 * Shows one tab of an offer grid and turns taps on its items into screens and actions.
 * onActivityCreated takes an ad backend and an adapter from the BackgroundWorker under fixed keys,
 * creating and storing each only when absent, and lays the adapter out on a six-column grid. Each
 * onResume starts the "ad_backend.get_offers" task when a tab type was given. doInBackground
 * gathers profile, notice and offers into the adapter, and onPostExecute derives the user uid and
 * Trialpay setup, or offers a retry snackbar on failure. Partner actions pass a one-time
 * confirmation dialog before running.
 */
package torvito.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import torvito.activity.OfferActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.layout.OfferSpanSizeLookup;
import torvito.backend.AdBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Cashback;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import torvito.dialog.InviteDialog;
import torvito.util.ResourcesUtil;
import torvito.view.LockscreenView;

import com.facebook.ads.NativeAd;
import com.moolocker.R;
import com.trialpay.android.Trialpay;

public class OfferTabFragment extends Fragment implements OfferAdapter.Listener, Ad.NativeAdsListener, BackgroundWorker.Callbacks {
    private RelativeLayout containerLayout;
    private RecyclerView recyclerView;

    private BackgroundWorker backgroundWorker;
    private AdBackend adBackend;

    /**
     * Filled by doInBackground: profileResponse is re-read on every fetch, while noticeResponse,
     * once set, is kept so later fetches skip the notice request.
     */
    private ProfileResponse profileResponse;
    private NoticeResponse noticeResponse;

    private OfferAdapter offerAdapter;

    /**
     * Derived in onPostExecute after a successful fetch and null until then; runAction skips
     * action 2 while it is null.
     */
    private String userUid;

    /**
     * Stays -1 when the arguments carry no "type"; onResume then never starts the fetch.
     */
    private int tabType;

    public static OfferTabFragment newInstance(Bundle bundle) {
        OfferTabFragment fragment = new OfferTabFragment();
        // A null bundle becomes an empty one, so getArguments in onCreate is non-null for
        // fragments built here.
        bundle = bundle != null ? bundle : new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        tabType = -1;
        if (bundle != null && bundle.containsKey("type")) {
            tabType = bundle.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_tab, container, false);

        containerLayout = (RelativeLayout) view.findViewById(R.id.container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // New grid items animate in over 1000 ms.
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backgroundWorker = new BackgroundWorker(getActivity());
        // The worker is asked for a stored backend first, and a new one is stored only when none
        // is found, so a later fragment using the same worker reuses it until onDestroy removes
        // the key.
        adBackend = (AdBackend) backgroundWorker.get("ad_backend.offer");
        if (adBackend == null) {
            adBackend = new AdBackend();
            backgroundWorker.put("ad_backend.offer", adBackend);
        }

        offerAdapter = (OfferAdapter) backgroundWorker.get("offer_wall_adapter");
        if (offerAdapter == null) {
            offerAdapter = new OfferAdapter(getContext(), this);
            backgroundWorker.put("offer_wall_adapter", offerAdapter);
        }
        recyclerView.setAdapter(offerAdapter);

        // Six spans per row; OfferSpanSizeLookup, built on the adapter, gives each item its span
        // count, so items can take a whole row or share one.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 6);
        gridLayoutManager.setSpanSizeLookup(new OfferSpanSizeLookup(offerAdapter));
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        Trialpay.onResume(getActivity());
        // The fetch runs on every resume, not only the first, so offers are reloaded whenever the
        // tab comes back.
        if (tabType != -1) {
            backgroundWorker.startTask("ad_backend.get_offers", null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Trialpay.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Retained entries are dropped and released here, so the next fragment builds fresh ones
        // and fetches again. A fetch still running would use them, so it is cancelled first.
        if (backgroundWorker != null) {
            backgroundWorker.cancel("ad_backend.get_offers");
            backgroundWorker.remove("offer_wall_adapter");
            backgroundWorker.remove("ad_backend.offer");
        }
        if (offerAdapter != null) {
            offerAdapter.release();
            offerAdapter = null;
        }
        if (adBackend != null) {
            adBackend.release();
            adBackend = null;
        }
    }

    /**
     * Unlike onResume, this uses restartTask and also requests native ads, which arrive later in
     * onNativeAdsLoaded. Before onActivityCreated the worker is null and nothing happens.
     */
    public void refreshOffers() {
        if (backgroundWorker != null) {
            backgroundWorker.restartTask("ad_backend.get_offers", null, this);
            Ad.loadNativeAdsList(getContext(), this);
        }
    }

    /**
     * Action 1 fires the Trialpay event and action 2 opens the partner page for the current uid;
     * any other value does nothing.
     */
    private void runAction(int actionType) {
        if (actionType == 1) {
            Ad.fireTrialpayEvent();
        } else if (actionType == 2) {
            if (userUid != null) {
                Ad.openPeanutLabsPage(getActivity(), userUid);
            }
        }
    }

    @Override
    public Result doInBackground(String tag, Bundle parameter) {
        Result result = null;
        if (tag.equals("ad_backend.get_offers")) {
            // The cached profile is used when present; the profile backend is called only when the
            // cache is empty.
            profileResponse = ProfileBackend.getCachedProfile();
            if (profileResponse == null) {
                result = new ProfileBackend(getContext()).fetchProfile(parameter);
                if (!result.isSuccess()) {
                    return result;
                }
                profileResponse = (ProfileResponse) result.getData();
            }

            if (noticeResponse == null) {
                result = new NoticeBackend().fetchNotice(parameter);
                if (!result.isSuccess()) {
                    offerAdapter.setData(null, profileResponse, tabType);
                    return result;
                }

                noticeResponse = (NoticeResponse) result.getData();
            }

            AdsResponse adsResponse = null;
            // A failed offers request is not reported: the adapter receives null ads and the
            // result below still counts as success, so no snackbar appears.
            result = adBackend.fetchOffers();
            if (result.isSuccess()) {
                adsResponse = (AdsResponse) result.getData();
            }

            offerAdapter.setData(adsResponse, profileResponse, tabType);
            result = new Result(null); // Treat this as success
        }

        return result;
    }

    @Override
    public void onPostExecute(String tag, Result result) {
        if (tag.equals("ad_backend.get_offers")) {
            if (result.isSuccess()) {
                userUid = null;
                if (profileResponse != null) {
                    if (profileResponse.profile != null) {
                        userUid = String.valueOf(profileResponse.profile.uid);
                    }
                }

                // Trialpay is set up only when the notice enables it, and it receives the uid
                // derived above, which may be null.
                if (noticeResponse != null && noticeResponse.trialpay != null && noticeResponse.trialpay.enable) {
                    Ad.initTrialpay(getActivity(), userUid);
                }
            } else {
                // The snackbar shows the failure message, and its retry action starts the same
                // fetch task again with this fragment as callback.
                Snackbar.make(containerLayout, result.getErrorMessage(), Snackbar.LENGTH_LONG)
                        .setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backgroundWorker.startTask("ad_backend.get_offers", null, OfferTabFragment.this);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onSpin() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "spin_page");
        startActivity(intent);
    }

    @Override
    public void onWatch() {
        startActivity(new Intent(getContext(), PassiveVideoActivity.class));
    }

    @Override
    public void onAdClick(torvito.backend.model.Ad ad) {
        // The tracking link is stored in a static field of LockscreenView before it is opened.
        LockscreenView.trackingLink = ad.tracking_link;
        Ad.openTrackingLink(getContext(), ad, ad.tracking_link, true);
    }

    @Override
    public void onCashbackClick(Cashback cashback) {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "other_page");
        intent.putExtra("other_url", cashback.url);
        intent.putExtra("webview.title", getString(R.string.earn_title_cashback));

        startActivity(intent);
    }

    @Override
    public void onItemSelected(final int action) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag defaults to true, so the first partner action shows the dialog. Only the
        // positive button stores false; Cancel leaves it set, so the dialog returns next time.
        // setCancelable(false) means the dialog can only be closed through its buttons.
        if (preferences.getBoolean("partner_first_time", true)) {
            new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog)).setCancelable(false)
                    .setMessage(ResourcesUtil.getString(R.string.partner_warning_desc))
                    .setPositiveButton(R.string.partner_try, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean("partner_first_time", false).apply();
                            runAction(action);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else {
            runAction(action);
        }
    }

    @Override
    public void onHeaderTap(int type) {
        Intent intent = new Intent(getContext(), OfferActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onInvite(String text, String url, String coin) {
        Bundle args = new Bundle();
        args.putString("code", text);
        args.putString("url", url);
        args.putString("coin", coin);
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        InviteDialog.newInstance(args).show(getChildFragmentManager(), "invite_dialog");
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        // Ads can arrive after onDestroy has released and cleared the adapter, so they are dropped
        // then.
        if (offerAdapter != null) {
            offerAdapter.setNativeAds(nativeAds);
        }
    }
}
