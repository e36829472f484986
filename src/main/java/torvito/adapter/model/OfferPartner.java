/*
 * Holds which partner offer wall a tile stands for and writes that choice into a card's title and
 * subtitle. The ViewHolder looks the views up once and bind fills them.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.moolocker.R;

/**
 * Partner offer wall tile: type 1 is TrialPay, 2 is PeanutLabs.
 */
public class OfferPartner {

  private int type;

  public OfferPartner(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void bind(ViewHolder holder, int position) {
    if (holder.card != null) {
      // The position tag lets the card click handler find this item.
      holder.card.setTag(position);
    }

    if (holder.title != null) {
      // Any type other than 1 gets the PeanutLabs texts, not only type 2.
      holder.title.setText(type == 1 ? R.string.partner_trialpay : R.string.partner_peanutlabs);
    }

    if (holder.subtitle != null) {
      holder.subtitle.setText(type == 1 ? R.string.partner_trialpay_desc : R.string.partner_peanutlabs_desc);
    }
  }

  public static class ViewHolder {
    public CardView card;
    public TextView title;
    public TextView subtitle;

    public ViewHolder(View view) {
      // findViewById gives null when the layout lacks an id, which is why bind checks each view
      // before using it.
      card = (CardView) view.findViewById(R.id.card);
      title = (TextView) view.findViewById(R.id.title);
      subtitle = (TextView) view.findViewById(R.id.subtitle);
    }
  }
}
