// Stand-in for Facebook Audience Network's AudienceNetworkAds (the ad SDK's start-up), which is
// not served in a usable form. Ads asked for before initialize report an error, as with the SDK.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
