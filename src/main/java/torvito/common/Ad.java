package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import torvito.activity.WebviewActivity;
import torvito.backend.InstalledBackend;
import torvito.core.Analytics;
import torvito.core.Config;
import torvito.core.Logger;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.torvito.TorvitoAdTrackingService;
import com.trialpay.android.Trialpay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for the ad services: native ads, the offer page, TrialPay, PeanutLabs and ad tracking.
 */
public class Ad {
    private static final int NATIVE_ADS_COUNT = 5;

    private static final String TRIALPAY_APP_KEY = "YOUR_TRIALPAY_APP_KEY";
    private static final String TRIALPAY_TOUCHPOINT = "offerwall";

    private static final String PEANUTLABS_APP_ID = "YOUR_PEANUTLABS_APP_ID";
    private static final String PEANUTLABS_APP_KEY = "YOUR_PEANUTLABS_APP_KEY";
    private static final String PEANUTLABS_URL = "https://www.peanutlabs.com/userGreeting.php?userId=";

    public interface NativeAdsListener {
        void onNativeAdsLoaded(NativeAd[] nativeAds);
    }

    public static void initAdSdks(Context context) {
        AudienceNetworkAds.initialize(context);
    }

    /**
     * The listener is called on the main thread only when ads were delivered; a failed load, or
     * the debug switch Config.facebookEnabled turned off, calls nothing.
     */
    public static void loadNativeAdsList(Context context, final NativeAdsListener listener) {
        if (!Config.facebookEnabled) {
            return;
        }
        final NativeAdsManager manager = new NativeAdsManager(context, Config.adPlacementId, NATIVE_ADS_COUNT);
        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                NativeAd[] nativeAds = new NativeAd[manager.getUniqueNativeAdCount()];
                for (int i = 0; i < nativeAds.length; i++) {
                    nativeAds[i] = manager.nextNativeAd();
                }
                listener.onNativeAdsLoaded(nativeAds);
            }

            @Override
            public void onAdError(AdError error) {
                Logger.debug("Native ads not loaded: " + error.getErrorMessage());
            }
        });
        manager.loadAds();
    }

    /**
     * Opens the link on the offer page. trackClick also reports the click to analytics and queues
     * the ad as clicked, so that its install is reported.
     */
    public static void openTrackingLink(Context context, torvito.backend.model.Ad ad, String link, boolean trackClick) {
        if (trackClick) {
            Analytics.trackEvent("Offer", "click", ad.app_id);
            InstalledBackend.queueApp(context, ad, 2);
        }

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("webview.type.page", "offer.page");
        intent.putExtra("url", link);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void initTrialpay(Activity activity, String uid) {
        Trialpay.initApp(activity, TRIALPAY_APP_KEY);
        Trialpay.setSid(uid);
    }

    public static void fireTrialpayEvent() {
        Trialpay.open(TRIALPAY_TOUCHPOINT);
    }

    /**
     * The PeanutLabs user id is the member id, the app id and the first 10 hex digits of the MD5
     * of both with the app key.
     */
    public static void openPeanutLabsPage(Activity activity, String uid) {
        String userId = uid + "-" + PEANUTLABS_APP_ID + "-" + md5(uid + PEANUTLABS_APP_ID + PEANUTLABS_APP_KEY).substring(0, 10);

        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("webview.type.page", "peanutlabs_page");
        intent.putExtra("pl_url", PEANUTLABS_URL + userId);
        activity.startActivity(intent);
    }

    /**
     * Tracking runs until it has once succeeded (RETRY_TRACKING false, set by the service
     * listener), or whenever force is set; never while the debug switch Config.torvitoEnabled is
     * off.
     */
    public static void maybeStartAdTracking(Context context, boolean force) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (Config.torvitoEnabled && (force || preferences.getBoolean("RETRY_TRACKING", true))) {
            TorvitoAdTrackingService.startTracking(context);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
