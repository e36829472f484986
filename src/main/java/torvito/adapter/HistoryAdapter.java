/*
 * Turns a HistoryResponse, optional sync rows and native ads into a flat list of row models for a
 * RecyclerView, and forwards taps on those rows to a Listener. Each setter stores its input and
 * calls rebuildItems, which splits pending entries into apps (Ad) and referrals (Referrer), wraps
 * completed ones, lays them out for historyType and swaps the list in on the main thread.
 * getItemViewType derives each row's kind from the model's class, and that kind picks both the
 * layout in onCreateViewHolder and the model's bind in onBindViewHolder. Clicks find their item
 * through the position held in the view's tag, and pending strips report back through the same
 * Listener methods, which this adapter implements.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryCompletedReferrer;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.HistoryPendingReferrer;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferNativeAd;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.database.SyncTable;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves the history list. The main tab (historyType -1) shows a header and a horizontal strip per
 * pending kind, a sponsored native ad and the completed rows; a tab opened for one type (1 pending
 * apps, 2 pending referrals, 3 completed) lists every item of that kind at full width.
 */
public class HistoryAdapter extends RecyclerView.Adapter
    implements View.OnClickListener, HistoryOverflowScrollAdapter.Listener {

    /**
     * Callbacks for the hosting screen; both the adapter's own row taps and those from its pending
     * strips end up here.
     */
    public interface Listener {

        void onPendingClick(int historyType);
        void onAdClick(Ad ad);
        void onFaqClick(String tag);
        void onSpinClick(Ad ad);
    }

    /**
     * Row models in display order; only rebuildItems replaces it and only release empties it.
     */
    private List<Object> items;
    private Context context;
    private Listener listener;
    /**
     * Picks the layout built in rebuildItems: -1 main tab, 1 pending apps, 2 pending referrals, 3
     * completed; any other value yields an empty list.
     */
    private int historyType;
    private HistoryResponse history;
    /**
     * Sync rows keyed by app id, looked up for each pending ad; may be null, in which case each
     * card gets a null row.
     */
    private Map<String, SyncTable> syncTables;
    /**
     * Only index 0 is used, by addNativeAd.
     */
    private NativeAd[] nativeAds;

    public HistoryAdapter(Context context, Listener listener, int historyType) {
        items = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        this.historyType = historyType;
    }

    /**
     * Called from the history task's background thread.
     */
    public void setHistory(HistoryResponse history, Map<String, SyncTable> syncTables) {
        this.history = history;
        this.syncTables = syncTables;
        // The rebuild uses whatever native ads were set before, so ads and history may arrive in
        // either order.
        rebuildItems();
    }

    public void setNativeAds(NativeAd[] nativeAds) {
        this.nativeAds = nativeAds;
        // With no history yet the rebuild yields an empty list; the ad shows once setHistory
        // supplies data.
        rebuildItems();
    }

    public void clear() {
        history = null;
        syncTables = null;
        // Native ads are kept, so a later setHistory shows them again without a new setNativeAds
        // call.
        rebuildItems();
    }

    private void rebuildItems() {
        // Filled as a local list, so the list the RecyclerView reads is never changed while it is
        // being built.
        final List<Object> newItems = new ArrayList<>();

        if (history != null) {
            List<Object> pendingApps = new ArrayList<>();
            List<Object> pendingReferrers = new ArrayList<>();
            List<Object> completed = new ArrayList<>();

            // Entries of any class other than Ad or Referrer are dropped.
            if (history.pending != null) {
                for (Object item : history.pending) {
                    if (item instanceof Ad) {
                        pendingApps.add(item);
                    } else if (item instanceof Referrer) {
                        pendingReferrers.add(item);
                    }
                }
            }

            // Completed ads and referrers share one list and keep the order the response gives
            // them.
            if (history.completed != null) {
                for (Object item : history.completed) {
                    if (item instanceof Ad) {
                        completed.add(new HistoryCompletedApp((Ad) item));
                    } else if (item instanceof Referrer) {
                        completed.add(new HistoryCompletedReferrer((Referrer) item));
                    }
                }
            }

            // Example: pending [Ad, Referrer, Ad] and completed [Ad] with one native ad give
            // header 1, a strip of two app cards, header 2, a strip of one referral card, header 8
            // and the ad, then header 3 and one completed row, eight items in all; a kind with no
            // entries loses its header too.
            if (historyType == -1) {
                if (!pendingApps.isEmpty()) {
                    newItems.add(new OfferHeader(1, true));
                    // Only the app strip gets the sync rows; referral cards are built without
                    // them.
                    newItems.add(new HistoryOverflowScroll(context, pendingApps, true, this, syncTables));
                }

                if (!pendingReferrers.isEmpty()) {
                    newItems.add(new OfferHeader(2, true));
                    newItems.add(new HistoryOverflowScroll(context, pendingReferrers, true, this));
                }

                addNativeAd(newItems);

                if (!completed.isEmpty()) {
                    newItems.add(new OfferHeader(3));
                    newItems.addAll(completed);
                }
            } else if (historyType == 1) {
                // On the single-kind tabs the header is added even when the list is empty, unlike
                // the main tab.
                newItems.add(new OfferHeader(1));
                for (Object item : pendingApps) {
                    // The cast holds because pendingApps only receives Ad instances.
                    Ad ad = (Ad) item;
                    newItems.add(new HistoryPendingApp(ad, syncTables != null ? syncTables.get(ad.app_id) : null, true));
                }
                addNativeAd(newItems);
            } else if (historyType == 2) {
                // Read once and shared by every referral row of this rebuild.
                ProfileResponse profile = ProfileBackend.getCachedProfile();
                newItems.add(new OfferHeader(2));
                for (Object item : pendingReferrers) {
                    newItems.add(new HistoryPendingReferrer((Referrer) item, profile, true));
                }
                addNativeAd(newItems);
            } else if (historyType == 3) {
                // The completed tab gets no native ad.
                newItems.add(new OfferHeader(3));
                newItems.addAll(completed);
            }
        }

        // The list is swapped and refreshed on the main thread, where the RecyclerView reads it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread: the swap and refresh happen at once, so a caller there
            // sees the new count immediately.
            items = newItems;
            notifyDataSetChanged();
        } else {
            // From a background thread the swap is posted to the main looper, so the RecyclerView
            // never sees the list change mid-read; newItems is final so the Runnable can capture
            // it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    items = newItems;
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void addNativeAd(List<Object> newItems) {
        // Only the first native ad is shown, under its own sponsored header.
        if (nativeAds != null && nativeAds.length > 0) {
            newItems.add(new OfferHeader(8));
            // The wrapper keeps the context because building the AdChoices mark at bind time needs
            // one.
            newItems.add(new OfferNativeAd(context, nativeAds[0]));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types match getItemViewType: 1 header, 2 strip, 3 pending app, 4 pending referral,
        // 5 completed, 6 native ad.
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.layout_history_header;
        } else if (viewType == 2) {
            layoutId = R.layout.layout_history_overflow_scroll;
        } else if (viewType == 3) {
            layoutId = R.layout.layout_history_pending_app;
        } else if (viewType == 4) {
            layoutId = R.layout.layout_history_pending_referrer;
        } else if (viewType == 5) {
            layoutId = R.layout.layout_history_completed;
        } else if (viewType == 6) {
            layoutId = R.layout.layout_offer_native_ad;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // Click listeners are attached here once per holder rather than on every bind.
        ViewHolder holder = new ViewHolder(view, viewType);
        // A holder field is null when its layout lacks that view.
        if (holder.header != null && holder.header.tap != null) holder.header.tap.setOnClickListener(this);
        if (holder.pendingApp != null) {
            if (holder.pendingApp.open != null) holder.pendingApp.open.setOnClickListener(this);
            if (holder.pendingApp.help != null) holder.pendingApp.help.setOnClickListener(this);
        }
        if (holder.pendingReferrer != null && holder.pendingReferrer.help != null) {
            holder.pendingReferrer.help.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        Object data = getItem(position);
        int type = getItemViewType(position);
        // Each model fills its views; the position passed in is what onClick expects to read back
        // from the clicked view's tag.
        if (type == 1) {
            ((OfferHeader) data).bind(holder.header, position);
        } else if (type == 2) {
            ((HistoryOverflowScroll) data).bind(holder.overflowScroll, position);
        } else if (type == 3) {
            ((HistoryPendingApp) data).bind(holder.pendingApp, position);
        } else if (type == 4) {
            ((HistoryPendingReferrer) data).bind(holder.pendingReferrer, position);
        } else if (type == 5) {
            // Completed apps and referrals share view type 5, so the concrete model class picks
            // which sub-holder to bind.
            if (data instanceof HistoryCompletedApp) {
                ((HistoryCompletedApp) data).bind(holder.completedApp, position);
            } else {
                ((HistoryCompletedReferrer) data).bind(holder.completedReferrer, position);
            }
        } else if (type == 6) {
            ((OfferNativeAd) data).bind(holder.nativeAd, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        // getItem gives null for a bad index, which matches none of these checks and falls through
        // to the base class's default.
        if (data instanceof OfferHeader) return 1;
        else if (data instanceof HistoryOverflowScroll) return 2;
        else if (data instanceof HistoryPendingApp) return 3;
        else if (data instanceof HistoryPendingReferrer) return 4;
        else if (data instanceof HistoryCompletedApp || data instanceof HistoryCompletedReferrer) return 5;
        else if (data instanceof OfferNativeAd) return 6;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null for an index outside the list.
     */
    public Object getItem(int index) {
        // Example: index 5 on a list of 3 gives null, which the callers' instanceof checks then
        // reject.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * With the listener cleared, any later click is ignored.
     */
    public void release() {
        // Drops the data, ads and listener; a rebuild afterwards yields an empty list until
        // setHistory is called again.
        items.clear();
        history = null;
        syncTables = null;
        nativeAds = null;
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Views that no model tagged with a position are ignored.
        if (listener == null || v.getTag() == null) {
            return;
        }

        // The tag holds the row's position from its last bind.
        Object data = getItem((Integer) v.getTag());
        // The same view ids occur in several row layouts, so each case also checks the item's
        // class before acting.
        switch (v.getId()) {
            case R.id.tap: {
                if (data instanceof OfferHeader) {
                    // The header's type is passed on as the history type of the pending list to
                    // open.
                    onPendingClick(((OfferHeader) data).getType());
                }
            }
            break;
            case R.id.open: {
                if (data instanceof HistoryPendingApp) {
                    // Passing this adapter as the listener routes the result through its own
                    // null-checked forwards.
                    openPendingApp((HistoryPendingApp) data, this);
                }
            }
            break;
            case R.id.help: {
                if (data instanceof HistoryPendingApp) {
                    onFaqClick(getFaqTag(((HistoryPendingApp) data).getAd()));
                } else if (data instanceof HistoryPendingReferrer) {
                    onFaqClick("focus_referral");
                }
            }
            break;
        }
    }

    /**
     * An unqualified ad opens its spin page, any other the app itself.
     */
    static void openPendingApp(HistoryPendingApp item, HistoryOverflowScrollAdapter.Listener listener) {
        // Shared by both adapters so a pending app card acts the same in a strip and in the full
        // list.
        if (item.isUnqualified()) {
            listener.onSpinClick(item.getAd());
        } else {
            listener.onAdClick(item.getAd());
        }
    }

    /**
     * The help page opens at the retention part for a retention ad, else at the install part.
     */
    static String getFaqTag(Ad ad) {
        return ad.retention ? "focus_retention" : "focus_install";
    }

    @Override
    public void onPendingClick(int historyType) {
        // Each forward checks the listener because release may have cleared it.
        if (listener != null) listener.onPendingClick(historyType);
    }

    @Override
    public void onAdClick(Ad ad) {
        if (listener != null) listener.onAdClick(ad);
    }

    @Override
    public void onFaqClick(String tag) {
        if (listener != null) listener.onFaqClick(tag);
    }

    @Override
    public void onSpinClick(Ad ad) {
        if (listener != null) listener.onSpinClick(ad);
    }

    /**
     * Only the field of the row's own kind is built, so the others stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public OfferHeader.ViewHolder header;
        public HistoryOverflowScroll.ViewHolder overflowScroll;
        public HistoryPendingApp.ViewHolder pendingApp;
        public HistoryPendingReferrer.ViewHolder pendingReferrer;
        public HistoryCompletedApp.ViewHolder completedApp;
        public HistoryCompletedReferrer.ViewHolder completedReferrer;
        public OfferNativeAd.ViewHolder nativeAd;

        public ViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 1) {
                header = new OfferHeader.ViewHolder(view);
            } else if (viewType == 2) {
                overflowScroll = new HistoryOverflowScroll.ViewHolder(view);
            } else if (viewType == 3) {
                pendingApp = new HistoryPendingApp.ViewHolder(view);
            } else if (viewType == 4) {
                pendingReferrer = new HistoryPendingReferrer.ViewHolder(view);
            } else if (viewType == 5) {
                // Completed apps and referrals share one layout, so both sub-holders are built on
                // it and onBindViewHolder uses the one matching the item's class.
                completedApp = new HistoryCompletedApp.ViewHolder(view);
                completedReferrer = new HistoryCompletedReferrer.ViewHolder(view);
            } else if (viewType == 6) {
                nativeAd = new OfferNativeAd.ViewHolder(view);
            }
        }
    }
}
