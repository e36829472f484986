// Stand-in for Facebook Audience Network's InterstitialAdListener: the calls an interstitial
// (full-screen video) ad makes to the app.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onInterstitialDismissed(Ad ad);
}
