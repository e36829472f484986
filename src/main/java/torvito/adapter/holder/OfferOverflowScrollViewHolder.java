package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferCashback;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferNativeAdTall;
import torvito.adapter.model.OfferPartner;

/**
 * One holder for every tile kind of a horizontal offer strip. Each field is that model's holder
 * built on the same view, so a field's views are null where the tile's layout lacks them.
 */
public class OfferOverflowScrollViewHolder extends RecyclerView.ViewHolder {
    public OfferAdTall.ViewHolder adTall;
    public OfferCashback.ViewHolder cashback;
    public OfferPartner.ViewHolder partner;
    public OfferMore.ViewHolder more;
    public OfferNativeAdTall.ViewHolder nativeAdTall;

    public OfferOverflowScrollViewHolder(View itemView) {
        super(itemView);
        adTall = new OfferAdTall.ViewHolder(itemView);
        cashback = new OfferCashback.ViewHolder(itemView);
        partner = new OfferPartner.ViewHolder(itemView);
        more = new OfferMore.ViewHolder(itemView);
        nativeAdTall = new OfferNativeAdTall.ViewHolder(itemView);
    }
}
