/*
 * Feeds a RecyclerView a mixed list of offer rows built from an ads response, a profile and
 * optional native ads. Each call to setData or setNativeAds rebuilds the whole row list in
 * rebuildItems. getItemViewType maps each row's class to a type number, createOfferHolder inflates
 * a layout for that number and wires its clickable child views to this adapter, and bindHolder
 * casts the row back and binds it. onClick reads the tapped view's Integer tag as a row position,
 * looks that row up and forwards the tap to the Listener. After release the listener is gone and
 * taps are ignored.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.OfferViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferCashback;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferSpacer;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Cashback;
import torvito.backend.model.ProfileResponse;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter
    implements View.OnClickListener {

    /**
     * Receives the user actions the adapter recognises. onClick calls at most one method per tap,
     * and none when the tapped row's class does not match the view id.
     */
    public interface Listener {

        void onAdClick(Ad ad);
        void onCashbackClick(Cashback cashback);
        void onHeaderTap(int type);
        void onWatch();
        void onSpin();
        void onInvite(String fbOgTags, String inviteUrl, String invitedCoin);
        void onItemSelected(int position);
    }

    /**
     * Rows in display order, where each entry's class decides its view type. rebuildItems replaces
     * the list as a whole rather than editing it; only release changes it in place.
     */
    private List<Object> items;
    private Context context;
    private AdsResponse adsResponse;
    private NativeAd[] nativeAds;
    private ProfileResponse profile;
    private Listener listener;
    /**
     * False only while the constructor runs its first rebuild, so that rebuild assigns the list
     * without calling notifyDataSetChanged.
     */
    private boolean notifyEnabled;
    /**
     * Only the value 5 changes what rebuildItems builds.
     */
    private int mode;

    public OfferAdapter(Context context, Listener listener) {
        items = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        // At this point mode is 0 and adsResponse is null, so the first list holds the header, a
        // loading row, the misc and partner sections and a spacer.
        rebuildItems();
        notifyEnabled = true;
    }

    /**
     * Replaces all three inputs at once and rebuilds; native ads set earlier are kept.
     */
    public void setData(AdsResponse adsResponse, ProfileResponse profile, int mode) {
        this.adsResponse = adsResponse;
        this.profile = profile;
        this.mode = mode;
        rebuildItems();
    }

    /**
     * Only the first element is ever shown. A null or empty array removes the native ad row on the
     * next rebuild.
     */
    public void setNativeAds(NativeAd[] nativeAds) {
        this.nativeAds = nativeAds;
        rebuildItems();
    }

    /**
     * Builds the row list from the current fields. It is called from the constructor and from both
     * setters, so every input change redraws the whole list.
     */
    private void rebuildItems() {
        // Built apart and swapped in on the main thread, so a list being laid out never changes.
        final List<Object> items = new ArrayList<>();

        // Mode 5 lists only the cashback offers
        if (mode == 5) {
            // This branch reads adsResponse and its cashback array without a null check, so mode 5
            // needs both to be set. No header, loading row or spacer is added in this mode.
            for (Cashback s : adsResponse.cashback) {
                items.add(new OfferCashback(s, true));
            }
        } else {
            items.add(new OfferHeader(4));

            // A null response means the data has not arrived yet, and it is shown as a plain
            // loading row.
            if (adsResponse == null) {
                items.add(new OfferLoading());
            } else if (adsResponse.ads != null && adsResponse.ads.length > 0) {
                // Copies the array so the shuffle reorders only the copy, then keeps at most nine
                // rows. With 14 ads the loop stops after the ninth add; with 3 ads all three
                // appear in random order.
                List<Ad> ads = new ArrayList<>(Arrays.asList(adsResponse.ads));
                Collections.shuffle(ads);
                List<Object> tempItems = new ArrayList<>();

                for (Ad ad : ads) {
                    tempItems.add(new OfferAdTall(ad, true));
                    if (tempItems.size() >= 9) {
                        break;
                    }
                }
                items.addAll(tempItems);
            } else {
                // Reached when ads is null or empty. The server message is preferred over the
                // fixed text, and an empty message counts as absent.
                String message = adsResponse.message != null && !adsResponse.message.isEmpty()
                    ? adsResponse.message
                    : "No ads available.";
                items.add(new OfferLoading(message));
            }

            items.add(new OfferHeader(6));
            // resetSpin is static and runs before each new OfferMisc is created.
            OfferMisc.resetSpin();
            items.add(new OfferMisc(profile));

            // Only nativeAds[0] becomes a row; any further native ads are ignored here.
            if (nativeAds != null && nativeAds.length > 0) {
                items.add(new OfferNativeAd(context, nativeAds[0]));
            }

            items.add(new OfferHeader(7));
            items.add(new OfferPartner(1));
            items.add(new OfferPartner(2));
            items.add(new OfferSpacer());
        }

        // Inside the constructor no observer can be attached yet, so the list is assigned without
        // a notification.
        if (!notifyEnabled) {
            this.items = items;
        } else {
            // notifyDataSetChanged must run on the main thread. From any other thread the swap and
            // the refresh are posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.items = items;
                notifyDataSetChanged();
            } else {
                // Each posted Runnable captures its own list, and posts run in order on the main
                // looper, so the list from the latest rebuild is the one left in place. Until the
                // Runnable runs, getItemCount and getItem still see the previous list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        OfferAdapter.this.items = items;
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Every holder, whatever its layout, gets this adapter as the click listener on whichever of
     * the seven clickable views its layout contains. The null checks skip the views a layout
     * lacks.
     */
    public OfferViewHolder createOfferHolder(ViewGroup parent, int viewType) {
        // View types as returned by getItemViewType
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.layout_history_header;
        } else if (viewType == 2) {
            layoutId = R.layout.layout_offer_misc;
        } else if (viewType == 3) {
            layoutId = R.layout.layout_offer_ad_tall;
        } else if (viewType == 4) {
            layoutId = R.layout.layout_offer_cashback;
        } else if (viewType == 5) {
            layoutId = R.layout.layout_offer_native_ad;
        } else if (viewType == 6) {
            layoutId = R.layout.layout_offer_partner;
        } else if (viewType == 7) {
            layoutId = R.layout.layout_spacer;
        } else if (viewType == 8) {
            layoutId = R.layout.layout_loading;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        OfferViewHolder holder = new OfferViewHolder(view);
        if (holder.misc.watch != null) holder.misc.watch.setOnClickListener(this);
        if (holder.misc.spin != null) holder.misc.spin.setOnClickListener(this);
        if (holder.misc.invite != null) holder.misc.invite.setOnClickListener(this);
        if (holder.adTall.card != null) holder.adTall.card.setOnClickListener(this);
        if (holder.cashback.card != null) holder.cashback.card.setOnClickListener(this);
        if (holder.header.tap != null) holder.header.tap.setOnClickListener(this);
        if (holder.partner.card != null) holder.partner.card.setOnClickListener(this);

        return holder;
    }

    /**
     * Type 7 (spacer) has no case, so spacer rows are inflated but never bound.
     */
    public void bindHolder(OfferViewHolder holder, int position) {
        Object data = getItem(position);
        int type = getItemViewType(position);
        if (type == 1) {
            ((OfferHeader) data).bind(holder.header, position);
        } else if (type == 2) {
            ((OfferMisc) data).bind(holder.misc, position);
        } else if (type == 3) {
            ((OfferAdTall) data).bind(holder.adTall, position);
        } else if (type == 4) {
            ((OfferCashback) data).bind(holder.cashback, position);
        } else if (type == 5) {
            ((OfferNativeAd) data).bind(holder.nativeAd, position);
        } else if (type == 6) {
            ((OfferPartner) data).bind(holder.partner, position);
        } else if (type == 8) {
            ((OfferLoading) data).bind(holder.loading, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfferHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OfferViewHolder) holder, position);
    }

    /**
     * Row classes not listed here fall back to the superclass result.
     */
    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        if (data instanceof OfferHeader) return 1;
        else if (data instanceof OfferMisc) return 2;
        else if (data instanceof OfferAdTall) return 3;
        else if (data instanceof OfferCashback) return 4;
        else if (data instanceof OfferNativeAd) return 5;
        else if (data instanceof OfferPartner) return 6;
        else if (data instanceof OfferSpacer) return 7;
        else if (data instanceof OfferLoading) return 8;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null for an index at or past the end, including on an empty list, instead of
     * throwing.
     */
    public Object getItem(int index) {
        int size = items.size();
        return size > 0 && index < size
            ? items.get(index)
            : null;
    }

    /**
     * Clearing the listener turns onClick into a no-op. The list is emptied without notifying the
     * view.
     */
    public void release() {
        OfferMisc.resetSpin();
        items.clear();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold an Integer row position; views without a tag are ignored.
        if (listener != null && v.getTag() != null) {
            int i = (Integer) v.getTag();
            Object data = getItem(i);
            // Each case checks the row's class before casting, so a position that now points at a
            // different row type does nothing.
            switch (v.getId()) {
                case R.id.invite: {
                    if (data instanceof OfferMisc) {
                        OfferMisc off = (OfferMisc) data;
                        if (off.hasInviteUrl()) {
                            listener.onInvite(off.getInviteCode(), off.getInviteUrl(), off.getInvitedCoin());
                        }
                    }
                }
                break;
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
                case R.id.watch: {
                    if (data instanceof OfferMisc) {
                        listener.onWatch();
                    }
                }
                break;
                case R.id.spin: {
                    if (data instanceof OfferMisc) {
                        listener.onSpin();
                    }
                }
                break;
                case R.id.tap: {
                    if (data instanceof OfferHeader) {
                        listener.onHeaderTap(((OfferHeader) data).getType());
                    }
                }
                break;
            }
        }
    }
}
