package torvito.adapter.model;

import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * Native ad tile in a horizontal strip. It binds like the native ad row, on the tall layout.
 */
public class OfferNativeAdTall extends OfferNativeAd {

  public OfferNativeAdTall(Context context, NativeAd nativeAd) {
    super(context, nativeAd);
  }

  public static class ViewHolder extends OfferNativeAd.ViewHolder {

    public ViewHolder(View view) {
      super(view);
    }
  }
}
