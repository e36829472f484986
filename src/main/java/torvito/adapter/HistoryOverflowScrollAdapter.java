/*
 * Turns a list of pending ads or referrers into narrow card models for a horizontal RecyclerView,
 * optionally ending with a "more" tile, and reports taps to a Listener. The two public
 * constructors feed one private one, which builds the whole list once; nothing changes it
 * afterwards. View types follow the model class: 1 pending app, 2 pending referral, 3 more tile.
 * Clicks find their item from the position in the view's tag, and pending-app taps reuse
 * HistoryAdapter's static helpers so strip and full list act alike.
 */
package torvito.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.HistoryPendingReferrer;
import torvito.adapter.model.OfferMore;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.database.SyncTable;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Horizontal strip of narrow pending cards, either apps or referrals, with a "more" tile at the
 * end when showMore is set.
 */
public class HistoryOverflowScrollAdapter extends RecyclerView.Adapter
    implements View.OnClickListener {

    /**
     * HistoryAdapter implements this interface and forwards each call to its own listener.
     */
    public interface Listener {

        void onPendingClick(int historyType);
        void onAdClick(Ad ad);
        void onFaqClick(String tag);
        void onSpinClick(Ad ad);
    }

    /**
     * Filled only in the constructor.
     */
    private List<Object> items;
    private Listener listener;

    /**
     * Ads become pending-app cards with their sync row, referrers pending-referral cards; other
     * elements are skipped. The "more" tile opens the pending screen of the last kind added.
     */
    private HistoryOverflowScrollAdapter(Listener listener, List list, boolean showMore,
                                         Map<String, SyncTable> syncTables) {
        items = new ArrayList<>();

        // Stays 0 when the list holds no ads or referrers, so the more tile then carries type 0.
        int type = 0;
        // Fetched lazily, so a strip of ads never reads the cached profile and a strip of
        // referrals reads it once.
        ProfileResponse profile = null;
        for (Object item : list) {
            if (item instanceof Ad) {
                Ad ad = (Ad) item;
                items.add(new HistoryPendingApp(ad, syncTables != null ? syncTables.get(ad.app_id) : null, false));
                type = 1;
            } else if (item instanceof Referrer) {
                if (profile == null) profile = ProfileBackend.getCachedProfile();
                items.add(new HistoryPendingReferrer((Referrer) item, profile, false));
                type = 2;
            }
        }
        // Example: [Ad, Ad] gives two app cards and a more tile of type 1; [Referrer, Ad] also
        // ends with type 1, since the kind added last wins.
        if (showMore) items.add(new OfferMore(type));
        this.listener = listener;
    }

    /**
     * The public constructors put the list before the listener, which keeps the four-argument one
     * from clashing with the private signature.
     */
    public HistoryOverflowScrollAdapter(List ads, Listener listener, boolean showMore,
                                        Map<String, SyncTable> syncTables) {
        this(listener, ads, showMore, syncTables);
    }

    public HistoryOverflowScrollAdapter(List referrers, Listener listener, boolean showMore) {
        // Referral cards take no sync rows, so null is passed.
        this(listener, referrers, showMore, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        // Layout per view type from getItemViewType.
        if (viewType == 1) {
            layoutId = R.layout.layout_history_pending_app;
        } else if (viewType == 2) {
            layoutId = R.layout.layout_history_pending_referrer;
        } else if (viewType == 3) {
            layoutId = R.layout.layout_history_more;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // Click listeners are attached once per holder; only the sub-holder for this view type
        // exists.
        ViewHolder holder = new ViewHolder(view, viewType);
        // A holder field is null when its layout lacks that view.
        if (holder.pendingApp != null) {
            if (holder.pendingApp.open != null) holder.pendingApp.open.setOnClickListener(this);
            if (holder.pendingApp.help != null) holder.pendingApp.help.setOnClickListener(this);
        }
        if (holder.pendingReferrer != null && holder.pendingReferrer.help != null) {
            holder.pendingReferrer.help.setOnClickListener(this);
        }
        if (holder.more != null && holder.more.tap != null) holder.more.tap.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        Object data = getItem(position);
        int type = getItemViewType(position);
        // The model's bind receives the position that onClick reads back from the view's tag.
        if (type == 1) {
            ((HistoryPendingApp) data).bind(holder.pendingApp, position);
        } else if (type == 2) {
            ((HistoryPendingReferrer) data).bind(holder.pendingReferrer, position);
        } else if (type == 3) {
            ((OfferMore) data).bind(holder.more, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        if (data instanceof HistoryPendingApp) return 1;
        else if (data instanceof HistoryPendingReferrer) return 2;
        else if (data instanceof OfferMore) return 3;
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
        // A stale or missing position gives null, which every instanceof check in onClick rejects.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public void onClick(View v) {
        // Views that carry no position tag are ignored.
        if (listener == null || v.getTag() == null) {
            return;
        }

        Object data = getItem((Integer) v.getTag());
        // The ids recur across card layouts, so each case checks the item's class too.
        switch (v.getId()) {
            case R.id.open: {
                if (data instanceof HistoryPendingApp) {
                    // The helper opens the spin page for an unqualified ad, else the ad itself.
                    HistoryAdapter.openPendingApp((HistoryPendingApp) data, listener);
                }
            }
            break;
            case R.id.help: {
                if (data instanceof HistoryPendingApp) {
                    // Retention ads open the help page at the retention part, others at the
                    // install part.
                    listener.onFaqClick(HistoryAdapter.getFaqTag(((HistoryPendingApp) data).getAd()));
                } else if (data instanceof HistoryPendingReferrer) {
                    listener.onFaqClick("focus_referral");
                }
            }
            break;
            case R.id.tap: {
                if (data instanceof OfferMore) {
                    // The tile's type is the kind added last in the constructor, so it opens that
                    // pending list.
                    listener.onPendingClick(((OfferMore) data).getType());
                }
            }
            break;
        }
    }

    /**
     * Only the field of the card's own kind is built, so the others stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public HistoryPendingApp.ViewHolder pendingApp;
        public HistoryPendingReferrer.ViewHolder pendingReferrer;
        public OfferMore.ViewHolder more;

        public ViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 1) {
                pendingApp = new HistoryPendingApp.ViewHolder(view);
            } else if (viewType == 2) {
                pendingReferrer = new HistoryPendingReferrer.ViewHolder(view);
            } else if (viewType == 3) {
                more = new OfferMore.ViewHolder(view);
            }
        }
    }
}
