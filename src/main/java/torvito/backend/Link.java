/*
 * Holds the server endpoints. Each one is chosen once, at class load, between a test host and a
 * live host by Config.useTestAnalyticsId. NOTICE_URL is assembled by buildNoticeUrl, which also
 * picks a base from app flags and appends the package name and version.
 */
package torvito.backend;

import torvito.core.Config;
import torvito.util.Utils;

public class Link {
    public static final String BASE_URL = Config.useTestAnalyticsId ? "http://dev.example/ads/?" : "http://ads.example/?";
    public static final String MOOCASH_URL = Config.useTestAnalyticsId ? "http://dev.example/app/?" : "http://app.example/?";
    public static final String GET_AD_URL = Config.useTestAnalyticsId ? "http://dev.example/ads/?act=get_ad&" : "http://ads.example/get_ad/?";
    public static final String CASHOUT_URL = Config.useTestAnalyticsId ? "http://dev.example/app/cashout/?" : "http://app.example/cashout/?";
    public static final String PROFILE_URL = Config.useTestAnalyticsId ? "http://dev.example/ads/?act=profile&" : "http://ads.example/profile/?";
    public static final String MOOCASH_PROFILE_URL = Config.useTestAnalyticsId ? "http://dev.example/app/profile/?" : "http://app.example/profile/?";
    public static final String WHEEL_URL = Config.useTestAnalyticsId ? "http://dev.example/app/wheel/" : "http://app.example/wheel/";
    public static final String CHART_URL = Config.useTestAnalyticsId ? "http://dev.example/app/profile/?ty=chart" : "http://app.example/profile/?ty=chart";
    /**
     * Initialised in declaration order during class load, calling into Utils, and fixed for the
     * life of the process.
     */
    public static final String NOTICE_URL = buildNoticeUrl();
    public static final String MOOPLAY_URL = Config.useTestAnalyticsId ? "http://dev.example/app/mooplay/" : "http://app.example/mooplay/";

    private static String buildNoticeUrl() {
        // isCronusApp and isLazyBoxApp select the same base, which ends in an rpi parameter, so
        // the package name appended next becomes the rpi value. Otherwise the base ends in app,
        // and the package name becomes the app value.
        String baseUrl = Utils.isCronusApp ? (Config.useTestAnalyticsId ? "http://dev.example/app/notice/?app=com.moo.cash.ares&rpi=" : "http://app.example/notice/?app=com.moo.cash.ares&rpi=") : Utils.isLazyBoxApp ? (Config.useTestAnalyticsId ? "http://dev.example/app/notice/?app=com.moo.cash.ares&rpi=" : "http://app.example/notice/?app=com.moo.cash.ares&rpi=") : (Config.useTestAnalyticsId ? "http://dev.example/app/notice/?app=" : "http://app.example/notice/?app=");
        baseUrl += Utils.getPackageName() + "&ver=" + Utils.getAppVersion();

        return baseUrl;
    }
}
