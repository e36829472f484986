/*
 * Wraps one Cashback offer as a card and fills its ViewHolder. The container gets full width or
 * 140 dp, and the card is tagged with its position. The icon loads through the app's shared
 * Picasso instance, and the name and description fill the title and subtitle. getCashback returns
 * the wrapped model.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.model.Cashback;
import torvito.core.App;
import torvito.util.Utils;

import com.moolocker.R;

public class OfferCashback {

  private Cashback cashback;

  /**
   * Chosen at construction. The one-argument constructor leaves it false, which gives the narrow
   * 140 dp card.
   */
  private boolean fullWidth;

  public OfferCashback(Cashback cashback) {
    this(cashback, false);
  }

  public OfferCashback(Cashback cashback, boolean fullWidth) {
    this.cashback = cashback;
    this.fullWidth = fullWidth;
  }

  public void bind(ViewHolder holder, int position) {
    //
    // card
    //

    if (holder.container != null) {
      // width of card: match parent when full width, else 140 dp
      holder.container.getLayoutParams().width = (fullWidth) ? LinearLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(140);
    }

    //
    // card
    //

    if (holder.card != null) {
      // The position tag lets a shared click listener map the tapped card back to its item.
      holder.card.setTag(position);
    }

    //
    // icon
    //

    if (holder.icon != null) {
      // Picasso loads the image asynchronously, and a new request into the same ImageView replaces
      // any earlier request for it.
      App.getPicasso().load(cashback.icon).into(holder.icon);
    }

    //
    // title
    //

    if (holder.title != null) {
      holder.title.setText(cashback.name);
    }

    //
    // subtitle
    //

    if (holder.subtitle != null) {
      holder.subtitle.setText(cashback.description);
    }
  }

  public Cashback getCashback() {
    return cashback;
  }

  public static class ViewHolder {
    public RelativeLayout container;
    public CardView card;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;

    public ViewHolder(View view) {
      container = (RelativeLayout) view.findViewById(R.id.container);
      card = (CardView) view.findViewById(R.id.card);
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      subtitle = (TextView) view.findViewById(R.id.subtitle);
    }
  }
}
