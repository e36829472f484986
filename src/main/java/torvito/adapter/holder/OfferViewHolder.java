package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferCashback;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferPartner;

/**
 * One holder for every offer row kind. Each field is that model's holder built on the same view,
 * so a field's views are null where the row's layout lacks them.
 */
public class OfferViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder header;
    public OfferMisc.ViewHolder misc;
    public OfferAdTall.ViewHolder adTall;
    public OfferCashback.ViewHolder cashback;
    public OfferNativeAd.ViewHolder nativeAd;
    public OfferPartner.ViewHolder partner;
    public OfferLoading.ViewHolder loading;

    public OfferViewHolder(View itemView) {
        super(itemView);
        header = new OfferHeader.ViewHolder(itemView);
        misc = new OfferMisc.ViewHolder(itemView);
        adTall = new OfferAdTall.ViewHolder(itemView);
        cashback = new OfferCashback.ViewHolder(itemView);
        nativeAd = new OfferNativeAd.ViewHolder(itemView);
        partner = new OfferPartner.ViewHolder(itemView);
        loading = new OfferLoading.ViewHolder(itemView);
    }
}
