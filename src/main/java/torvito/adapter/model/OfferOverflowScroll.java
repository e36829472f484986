/*
 * Binds one horizontal row of offers inside a larger list. On the first bind it builds a single
 * OfferOverflowScrollAdapter from whichever data source is set, and reuses that adapter on every
 * later bind. The ViewHolder only looks up the RecyclerView. bind then attaches the adapter, a
 * horizontal LinearLayoutManager and a height converted with Utils.dpToPx.
 */
package torvito.adapter.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.OfferAdapter;
import torvito.adapter.OfferOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Cashback;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.List;

public class OfferOverflowScroll {
    private List<Ad> ads;
    private List<Cashback> cashbacks;
    private NativeAd[] nativeAds;
    private Bundle bundle;
    private OfferAdapter.Listener listener;
    private OfferOverflowScrollAdapter adapter;
    private Context context;
    private boolean compact;
    private int height;

    private static final int itemHeight = android.os.Build.VERSION.SDK_INT >= 21 ? 180 : 186;

    public void bind(OfferOverflowScroll.ViewHolder holder, int position) {
        // The adapter is created once and cached. Sources are tried in the order ads, cashbacks,
        // bundle, nativeAds, so when several are set only the first non-null one is shown. If none
        // is set the adapter stays null and the row is left unbound.
        if (adapter == null) {
            if (ads != null)
                adapter = new OfferOverflowScrollAdapter(listener, ads, compact);
            else if (cashbacks != null)
                adapter = new OfferOverflowScrollAdapter(listener, cashbacks, compact);
            else if (bundle != null)
                adapter = new OfferOverflowScrollAdapter(listener, bundle);
            else if (nativeAds != null)
                adapter = new OfferOverflowScrollAdapter(context, nativeAds);
        }

        if (holder.recyclerView != null && adapter != null) {
            holder.recyclerView.setAdapter(adapter);
            // A new LinearLayoutManager is made on each bind because a layout manager can be
            // attached to only one RecyclerView at a time.
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

            ViewGroup.LayoutParams params = holder.recyclerView.getLayoutParams();
            params.height = Utils.dpToPx(height);

            // A fixed size fits here because the height was just set explicitly. Nested scrolling
            // is turned off so the inner horizontal list does not take part in the outer list's
            // vertical scrolling.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            recyclerView = (RecyclerView) itemView.findViewById(R.id.list);
        }
    }
}
