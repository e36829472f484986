/*
 * Wraps one completed Ad for a history list and fills a card's ViewHolder from it. bind loads the
 * icon through the app's shared Picasso instance, sets the title and shows a coin count. The
 * ViewHolder looks its views up once by id, and bind skips any view the layout lacks.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moolocker.R;

public class HistoryCompletedApp {

  private Ad ad;

  public HistoryCompletedApp(Ad ad) {
    this.ad = ad;
  }

  public Ad getAd() {
    return ad;
  }

  public void bind(HistoryCompletedApp.ViewHolder holder, int position) {
    //
    // icon
    //

    if (holder.icon != null) {
      App.getPicasso().load(ad.icon).into(holder.icon);
    }

    //
    // name
    //

    if (holder.name != null) {
      holder.name.setText(ad.title);
    }

    //
    // coin
    //

    if (holder.coin != null) {
      int coin;

      // When both numeric fields are zero, the count comes from parsing the string field coin, and
      // Integer.valueOf throws if that text is not an integer. Otherwise coins wins, and
      // bonus_coins is used only when coins is 0: coins 0 and bonus_coins 20 shows 20.
      if (ad.coins == 0 && ad.bonus_coins == 0) {
        coin = Integer.valueOf(ad.coin);
      } else {
        coin = (ad.coins == 0) ? ad.bonus_coins : ad.coins;
      }

      holder.coin.setText(String.valueOf(coin));
    }
  }

  public static class ViewHolder {
    public CardView card;
    public ImageView icon;
    public TextView name;
    public TextView coin;

    public ViewHolder(View view) {
      card = (CardView) view.findViewById(R.id.card);
      icon = (ImageView) view.findViewById(R.id.icon);
      name = (TextView) view.findViewById(R.id.name);
      coin = (TextView) view.findViewById(R.id.coin);
    }
  }
}
