/*
 * Tells the grid how many spans each adapter row fills by looking up that row's item in the
 * OfferAdapter and choosing a width from the item's class.
 */
package torvito.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferCashback;
import torvito.adapter.model.OfferPartner;

public class OfferSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

  private OfferAdapter adapter;

  public OfferSpanSizeLookup(OfferAdapter adapter) {
    this.adapter = adapter;
  }

  @Override public int getSpanSize(int position) {
    int spanSize = 6; // default span size

    Object object = adapter.getItem(position);
    if (object != null) {
      // Tall ads get 2 spans, cashback and partner offers get 3, and any other item keeps the
      // default of 6, as does a null item.
      if (object instanceof OfferAdTall) {
        spanSize = 2;
      } else if (object instanceof OfferCashback || object instanceof OfferPartner) {
        spanSize = 3;
      } else {
        spanSize = 6;
      }
    }

    return spanSize;
  }
}
