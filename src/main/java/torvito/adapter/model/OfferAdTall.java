/*
 * Wraps one Ad as a tall offer tile and fills its ViewHolder. The card is tagged with the
 * position, the icon loads through the app's shared Picasso instance, and the title, size subtitle
 * and coin text come from the ad.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moolocker.R;

public class OfferAdTall {

  private Ad ad;

  private boolean highlighted;

  public OfferAdTall(Ad ad) {
    this(ad, false);
  }

  public OfferAdTall(Ad ad, boolean highlighted) {
    this.ad = ad;
    this.highlighted = highlighted;
  }

  public Ad getAd() {
    return ad;
  }

  public void bind(ViewHolder holder, int position) {
    //
    // card
    //

    if (holder.card != null) {
      holder.card.setTag(position);
    }

    //
    // icon
    //

    if (holder.icon != null) {
      App.getPicasso().load(ad.icon).into(holder.icon);
    }

    //
    // title
    //

    if (holder.title != null) {
      holder.title.setText(ad.title);
    }

    //
    // subtitle
    //

    if (holder.subtitle != null) {
      // The subtitle is hidden when size is null or contains "device" and shown otherwise.
      // Visibility is set in both branches, so a reused holder never keeps the state from an
      // earlier bind.
      if (ad.size != null && !ad.size.contains("device")) {
        holder.subtitle.setText(ad.size);
        holder.subtitle.setVisibility(View.VISIBLE);
      } else {
        holder.subtitle.setVisibility(View.GONE);
      }
    }

    //
    // coin
    //

    if (holder.coin != null) {
      // A positive numeric coins value wins. Zero or a negative value falls back to the string
      // coin field: coins 0 and coin "15" shows 15.
      holder.coin.setText((ad.coins > 0) ? String.valueOf(ad.coins) : ad.coin);
    }
  }

  public static class ViewHolder {
    public CardView card;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public TextView coin;

    public ViewHolder(View view) {
      card = (CardView) view.findViewById(R.id.card);
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      subtitle = (TextView) view.findViewById(R.id.subtitle);
      coin = (TextView) view.findViewById(R.id.coin);
    }
  }
}
