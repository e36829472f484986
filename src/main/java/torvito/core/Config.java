/*
 * Static build switches, SDK identifiers and feature flags that are read across the app. Static
 * initialisers run in the order they are written, so each field may read only the fields declared
 * above it, and several fields read flags from Utils.
 */
package torvito.core;

import torvito.util.Utils;

public class Config {

	/**
	 * Compares two fixed literals, so the result is always false.
	 */
	public static boolean mooPlayBuild = "moolocker".equalsIgnoreCase("mooplay");
	public static boolean useTestAnalyticsId = false;
	public static boolean loggingEnabled = false;
	/**
	 * useTestAnalyticsId is declared above, so its value is already set here and picks the
	 * non-test id.
	 */
	public static String analyticsTrackerId = useTestAnalyticsId ? "YOUR_GA_LEGACY_TRACKING_ID" : "YOUR_GA_TRACKING_ID";
	public static String crashReportingAppId = "YOUR_CRITTERCISM_APP_ID";
	/**
	 * Both page ids stay null unless Utils.isLazyBoxApp is true when Config loads.
	 */
	public static String facebookPageIdPrimary = Utils.isLazyBoxApp ? "YOUR_FB_PLACEMENT_ID_1" : null;
	public static String facebookPageIdSecondary = Utils.isLazyBoxApp ? "YOUR_FB_PLACEMENT_ID_2" : null;
	public static String adPlacementId = "YOUR_FB_PLACEMENT_ID_3";
	/**
	 * These are final and computed once at load, so turning loggingEnabled on later does not
	 * switch them to the debug values.
	 */
	public static final String intercomApiKey = loggingEnabled ? "YOUR_INTERCOM_API_KEY_DEBUG" : "YOUR_INTERCOM_API_KEY";
	public static final String intercomApiSecret = loggingEnabled ? "YOUR_INTERCOM_APP_ID_DEBUG" : "YOUR_INTERCOM_APP_ID";
	/**
	 * Runs at class load. Utils must be ready and getPackageName() must not return null, or
	 * Config fails to initialise.
	 */
	public static final boolean isMoolockerApp = Utils.getPackageName().equalsIgnoreCase("com.moolocker");

	public static boolean torvitoEnabled = true;
	public static boolean facebookEnabled = true;
	public static boolean videoEnabled = true;
	public static boolean mopubEnabled = true;
	public static boolean referralDetailsEnabled = false;
	public static boolean updateEnabled = false;
	public static boolean upgradeEnabled = false;
	public static boolean forceEnabled = false;
	public static boolean inStoreEnabled = false;
	public static boolean phoneSwitchEnabled = false;
	public static boolean retentionEnabled = false;

	/**
	 * Unlike analyticsTrackerId, this is worked out again on every call.
	 */
	public static String getAnalyticsTrackerId() {
		return (Utils.isCronusApp || Utils.isLazyBoxApp) ? "YOUR_GA_APP_TRACKING_ID_B" : "YOUR_GA_APP_TRACKING_ID_A";
	}
}
