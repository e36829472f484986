// Stand-in for Facebook Audience Network's NativeAdsManager, which loads a batch of native ads
// for a placement. It delivers the ads set with setServedAds (by a setting or a test), at most
// the number asked for; with none set the load reports no fill. Results arrive on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private static final List<NativeAd> servedAds = new ArrayList<>();

    public static synchronized void setServedAds(NativeAd... ads) {
        servedAds.clear();
        servedAds.addAll(Arrays.asList(ads));
    }

    private final Context context;
    private final int numAdsRequested;
    private final List<NativeAd> loadedAds = new ArrayList<>();
    private int next;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final AdError error;
        synchronized (NativeAdsManager.class) {
            loadedAds.clear();
            next = 0;
            loadedAds.addAll(servedAds.subList(0, Math.min(numAdsRequested, servedAds.size())));
        }
        if (!AudienceNetworkAds.isInitialized(context)) {
            loadedAds.clear();
            error = AdError.INTERNAL_ERROR;
        } else {
            error = loadedAds.isEmpty() ? AdError.NO_FILL : null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onAdError(error);
                } else {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return loadedAds.size();
    }

    public NativeAd nextNativeAd() {
        if (loadedAds.isEmpty()) {
            return null;
        }
        NativeAd ad = loadedAds.get(next % loadedAds.size());
        next++;
        return ad;
    }
}
