/*
 * Drives a RecyclerView of offer rows filled from exactly one source: a Bundle of flags, a list of
 * Ad and Cashback objects, or an array of native ads. The three public constructors each hand one
 * source to the private constructor, which builds the row list once; nothing updates it later.
 * Rows map to view types 1 to 5 by class, createOfferHolder inflates the matching layout and wires
 * its clickable views to this adapter, and onClick forwards taps to an OfferAdapter.Listener.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.OfferOverflowScrollViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferCashback;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferNativeAdTall;
import torvito.adapter.model.OfferPartner;
import torvito.backend.model.Ad;
import torvito.backend.model.Cashback;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class OfferOverflowScrollAdapter extends RecyclerView.Adapter
    implements View.OnClickListener {

    /**
     * Fixed after construction; no method adds or removes rows.
     */
    private List<Object> items;
    /**
     * Null when the adapter is built from native ads, which makes every tap a no-op.
     */
    private OfferAdapter.Listener listener;

    /**
     * The sources are checked in order: Bundle first, then the list, then native ads. Only the
     * first non-null source is used.
     */
    private OfferOverflowScrollAdapter(OfferAdapter.Listener listener,
                                       List offers, boolean showMore,
                                       Bundle ads, Context context, NativeAd[] nativeAds) {
        items = new ArrayList<>();

        // Type passed to the "more" item: 4 after ads, 5 after cashback offers
        int type = 0;
        if (ads != null) {
            // Bundle.getBoolean returns false for a missing key, so partner 1 appears only when
            // "trialpay" is set to true. Partner 2 is always added.
            if (ads.getBoolean("trialpay")) items.add(new OfferPartner(1));
            items.add(new OfferPartner(2));
        } else if (offers != null) {
            // Elements that are neither Ad nor Cashback are skipped. type ends as the value set by
            // the last matching element: a list of Ad then Cashback gives 5, and a list with no
            // matches leaves 0.
            for (Object offer : offers) {
                if (offer instanceof Ad) {
                    items.add(new OfferAdTall((Ad) offer));
                    type = 4;
                } else if (offer instanceof Cashback) {
                    items.add(new OfferCashback((Cashback) offer));
                    type = 5;
                }
            }
        } else if (nativeAds != null && nativeAds.length > 0) {
            for (NativeAd ad : nativeAds) {
                items.add(new OfferNativeAdTall(context, ad));
            }
        }
        // Only the list constructor can pass showMore as true, so the more row only ever follows
        // list-built rows.
        if (showMore) items.add(new OfferMore(type));
        this.listener = listener;
    }

    /**
     * No listener is passed, so native ad rows cannot trigger callbacks.
     */
    public OfferOverflowScrollAdapter(Context context, NativeAd[] nativeAds) {
        this(null, null, false, null, context, nativeAds);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, Bundle ads) {
        this(listener, null, false, ads, null, null);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List offers, boolean showMore) {
        this(listener, offers, showMore, null, null, null);
    }

    /**
     * Native ad tall rows get no click wiring here. Only the ad, cashback, partner and more views
     * are hooked up.
     */
    public OfferOverflowScrollViewHolder createOfferHolder(ViewGroup parent, int viewType) {
        // View types as returned by getItemViewType
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.layout_offer_ad_tall;
        } else if (viewType == 2) {
            layoutId = R.layout.layout_offer_cashback;
        } else if (viewType == 3) {
            layoutId = R.layout.layout_offer_partner;
        } else if (viewType == 4) {
            layoutId = R.layout.layout_history_more;
        } else if (viewType == 5) {
            layoutId = R.layout.layout_offer_native_ad_tall;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        OfferOverflowScrollViewHolder holder = new OfferOverflowScrollViewHolder(view);
        if (holder.adTall.card != null) holder.adTall.card.setOnClickListener(this);
        if (holder.cashback.card != null) holder.cashback.card.setOnClickListener(this);
        if (holder.partner.card != null) holder.partner.card.setOnClickListener(this);
        if (holder.more.tap != null) holder.more.tap.setOnClickListener(this);

        return holder;
    }

    /**
     * Each type number pairs with the class that getItemViewType returns it for, so the casts
     * match.
     */
    public void bindHolder(OfferOverflowScrollViewHolder holder, int position) {
        Object data = getItem(position);
        int type = getItemViewType(position);
        if (type == 1) {
            ((OfferAdTall) data).bind(holder.adTall, position);
        } else if (type == 2) {
            ((OfferCashback) data).bind(holder.cashback, position);
        } else if (type == 3) {
            ((OfferPartner) data).bind(holder.partner, position);
        } else if (type == 4) {
            ((OfferMore) data).bind(holder.more, position);
        } else if (type == 5) {
            ((OfferNativeAdTall) data).bind(holder.nativeAdTall, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfferHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OfferOverflowScrollViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        if (data instanceof OfferAdTall) return 1;
        else if (data instanceof OfferCashback) return 2;
        else if (data instanceof OfferPartner) return 3;
        else if (data instanceof OfferMore) return 4;
        else if (data instanceof OfferNativeAdTall) return 5;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null past the end instead of throwing.
     */
    public Object getItem(int index) {
        int size = items.size();
        return size > 0 && index < size
            ? items.get(index)
            : null;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Object tag = v.getTag();
            // The tag must be an Integer row position; untagged views are ignored.
            if (tag != null) {
                int i = (Integer) tag;
                Object data = getItem(i);
                switch (v.getId()) {
                    case R.id.card: {
                        if (data instanceof OfferAdTall) {
                            listener.onAdClick(((OfferAdTall) data).getAd());
                        } else if (data instanceof OfferCashback) {
                            listener.onCashbackClick(((OfferCashback) data).getCashback());
                        } else if (data instanceof OfferPartner) {
                            listener.onItemSelected(((OfferPartner) data).getType());
                        }
                    }
                    break;
                    case R.id.tap: {
                        // The more row carries the type fixed at construction, 4, 5 or 0, and that
                        // value goes to onHeaderTap.
                        if (data instanceof OfferMore) {
                            listener.onHeaderTap(((OfferMore) data).getType());
                        }
                    }
                    break;
                }
            }
        }
    }
}
