/*
 * Turns a mixed list into one horizontally scrolling row nested inside an outer list. The
 * constructor sorts the items into Ads and Referrers and picks a row height from the kind it
 * found. On its first call, bind builds one HistoryOverflowScrollAdapter and then attaches it,
 * with a horizontal LinearLayoutManager, to the holder's RecyclerView.
 */
package torvito.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScroll {

  private Context context;

  private List<Ad> ads;
  private List<Referrer> referrers;

  private Map<String, SyncTable> syncTables;

  private boolean compact;

  private int itemHeight;

  private HistoryOverflowScrollAdapter adapter;
  private HistoryOverflowScrollAdapter.Listener listener;

  public HistoryOverflowScroll(Context context, List item, boolean compact,
      HistoryOverflowScrollAdapter.Listener listener) {
    this(context, item, compact, listener, null);
  }

  public HistoryOverflowScroll(Context context, List items, boolean compact,
      HistoryOverflowScrollAdapter.Listener listener, Map<String, SyncTable> syncTables) {
    this.context = context;

    // Items that are neither an Ad nor a Referrer are dropped. A null list leaves both lists null,
    // so bind creates no adapter. itemHeight is set when each list is first created, so with both
    // kinds the later kind decides it: [Ad, Referrer] gives 186.
    if (items != null) {
      for (Object item : items) {
        if (item instanceof Ad) {
          if (this.ads == null) {
            this.ads = new ArrayList<>();
            this.itemHeight = 224;
          }

          this.ads.add((Ad) item);
        } else if (item instanceof Referrer) {
          if (this.referrers == null) {
            this.referrers = new ArrayList<>();
            this.itemHeight = 186;
          }

          this.referrers.add((Referrer) item);
        }
      }
    }

    this.syncTables = syncTables;
    this.listener = listener;

    this.compact = compact;
  }

  public void bind(ViewHolder holder, int position) {
    // The adapter is kept across binds, so each rebind reattaches the same instance. Ads take
    // precedence over Referrers, and only the Ad adapter receives syncTables.
    if (adapter == null) {
      if (ads != null) {
        adapter = new HistoryOverflowScrollAdapter(ads, listener, compact, syncTables);
      } else if (referrers != null) {
        adapter = new HistoryOverflowScrollAdapter(referrers, listener, compact);
      }
    }

    if (holder.list != null && adapter != null) {
      holder.list.setAdapter(adapter);
      holder.list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
          false));

      // dp
      holder.list.getLayoutParams().height = Utils.dpToPx(itemHeight);

      // The height was just pinned to itemHeight dp, so the list declares a fixed size. Nested
      // scrolling is turned off so the inner row does not take part in the parent's nested
      // scrolling.
      holder.list.setHasFixedSize(true);

      holder.list.setNestedScrollingEnabled(false);
    }
  }

  public static class ViewHolder {
    public RecyclerView list;

    public ViewHolder(View view) {
      list = (RecyclerView) view.findViewById(R.id.list);
    }
  }
}
