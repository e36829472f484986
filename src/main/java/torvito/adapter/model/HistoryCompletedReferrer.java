/*
 * Holds one completed Referrer and writes its name and coin count into a card's ViewHolder,
 * skipping any view the layout lacks.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Referrer;

import com.moolocker.R;

public class HistoryCompletedReferrer {

  private Referrer referrer;

  public HistoryCompletedReferrer(Referrer referrer) {
    this.referrer = referrer;
  }

  /**
   * Only name and coin are written here: the name from r_name and the count from coins, converted
   * with String.valueOf. The position argument is not read.
   */
  public void bind(HistoryCompletedReferrer.ViewHolder holder, int position) {
    //
    // name
    //

    if (holder.name != null) {
      holder.name.setText(referrer.r_name);
    }

    //
    // coin
    //

    if (holder.coin != null) {
      holder.coin.setText(String.valueOf(referrer.coins));
    }
  }

  public Referrer getReferrer() {
    return referrer;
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
