/*
 * Wraps one native ad and a context, and on bind copies the ad's icon, title, body and call to
 * action into whichever of those views the layout has. The context is only used to build the
 * AdChoices view; the icon is fetched through the app's shared Picasso instance.
 */
package torvito.adapter.model;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.core.App;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.moolocker.R;

/**
 * Native ad row. Taps on the card go to the ad itself, not to the list's click listener.
 */
public class OfferNativeAd {

  private Context context;

  private NativeAd nativeAd;

  public OfferNativeAd(Context context, NativeAd nativeAd) {
    this.context = context;
    this.nativeAd = nativeAd;
  }

  public void bind(ViewHolder holder, int position) {
    if (holder.icon != null) {
      // Picasso loads the icon by its URL asynchronously into the view.
      App.getPicasso().load(nativeAd.getAdIcon().getUrl()).into(holder.icon);
    }

    if (holder.title != null) {
      holder.title.setText(nativeAd.getAdTitle());
    }

    if (holder.subtitle != null) {
      holder.subtitle.setText(nativeAd.getAdBody());
    }

    if (holder.action != null) {
      holder.action.setText(nativeAd.getAdCallToAction());
    }

    if (holder.adChoices != null) {
      // Holders are reused, so the mark of an earlier ad is removed first.
      holder.adChoices.removeAllViews();
      // The mark is built fresh on every bind from the current ad and the stored context.
      holder.adChoices.addView(new AdChoicesView(context, nativeAd, true));
    }

    if (holder.card != null) {
      // Registering the card hands its clicks and impression tracking to the ad library.
      nativeAd.registerViewForInteraction(holder.card);
    }
  }

  public static class ViewHolder {
    public CardView card;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public TextView action;
    public LinearLayout adChoices;

    public ViewHolder(View view) {
      card = (CardView) view.findViewById(R.id.card);
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      subtitle = (TextView) view.findViewById(R.id.subtitle);
      action = (TextView) view.findViewById(R.id.action);
      adChoices = (LinearLayout) view.findViewById(R.id.ad_choices);
    }
  }
}
