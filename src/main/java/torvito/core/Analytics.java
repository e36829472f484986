/*
 * Holds process-wide Google Analytics trackers and a lazily created Facebook AppEventsLogger. init
 * must run first; until then every track and log method finds its tracker null and returns without
 * sending. Screen views and events go to the primary tracker and, when present, to the secondary
 * one, while legacy events and exceptions go only to the legacy tracker. Exceptions thrown while
 * sending are swallowed, so tracking never interrupts the caller.
 */
package torvito.core;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics {

	private static GoogleAnalytics defaultTracker;
	private static Tracker primaryTracker;
	private static Tracker legacyTracker;
	private static Tracker secondaryTracker;
	private static AppEventsLogger facebookLogger;

	/**
	 * Guarded by defaultTracker, so repeated calls keep the first trackers. Reading Config here is
	 * what first loads that class.
	 */
	public static void init(Context context) {
		if (defaultTracker == null) {
			defaultTracker = GoogleAnalytics.getInstance(context);
			primaryTracker = defaultTracker.newTracker(Config.analyticsTrackerId);
			// Auto activity tracking is off, so screens reach the primary and secondary trackers
			// only through trackScreen.
			primaryTracker.enableAutoActivityTracking(false);
			primaryTracker.enableExceptionReporting(false);

			secondaryTracker = defaultTracker.newTracker(Config.getAnalyticsTrackerId());
			secondaryTracker.enableAutoActivityTracking(false);
			secondaryTracker.enableExceptionReporting(false);

			legacyTracker = defaultTracker.newTracker("YOUR_GA_LEGACY_TRACKING_ID");
			// Only the legacy tracker reports uncaught exceptions on its own.
			legacyTracker.enableExceptionReporting(true);
			legacyTracker.enableAutoActivityTracking(false);
		}
	}

	/**
	 * Dimensions are appended to the screen name as a query, in LinkedHashMap insertion order and
	 * without encoding. For example, "Home" with tab=news then page=2 becomes
	 * "Home?tab=news&page=2". A null or empty map leaves the name unchanged.
	 */
	public static synchronized void trackScreen(String screenName, LinkedHashMap<String, String> dimensions) {
		if (primaryTracker != null) {
			if (dimensions != null) {
				StringBuilder builder = new StringBuilder();
				boolean isFirst = true;
				for (Map.Entry<String,String> entry : dimensions.entrySet()) {
					if (!isFirst) {
						builder.append("&");
					}
					builder.append(entry.getKey()).append("=").append(entry.getValue());
					isFirst = false;
				}
				if (!isFirst) {
					screenName += "?" + builder.toString();
				}
			}

			Logger.debug("screenName = " + screenName);

			// The name is set on the tracker, not on the hit, so it also stays attached to later
			// hits from these trackers.
			primaryTracker.setScreenName(screenName);
			if (secondaryTracker != null) {
				secondaryTracker.setScreenName(screenName);
			}

			// One built hit map is sent to both trackers.
			Map<String, String> params = new HitBuilders.ScreenViewBuilder().build();
			try {
				primaryTracker.send(params);
				if (secondaryTracker != null) {
					secondaryTracker.send(params);
				}
			} catch (Exception e) {}
		}
	}

	public static void trackEvent(String category, String action, String label) {
		if (primaryTracker != null) {
			// The event value is always 0, so only category, action and label vary.
			Map<String, String> params = new HitBuilders.EventBuilder()
										.setCategory(category)
										.setAction(action)
										.setLabel(label)
										.setValue(0L)
										.build();

			try {
				primaryTracker.send(params);
				if (secondaryTracker != null) {
					secondaryTracker.send(params);
				}
			} catch (Exception e) {}
		}
	}

	public static void trackLegacyEvent(String category, String action, String label) {
		if (legacyTracker != null) {
			Map<String, String> params = new HitBuilders.EventBuilder()
										.setCategory(category)
										.setAction(action)
										.setLabel(label)
										.setValue(0L)
										.build();

			try {
				legacyTracker.send(params);
			} catch (Exception e) {}
		}
	}

	/**
	 * Needs App.getInstance() to be set. The description is built from the current thread's name
	 * and the exception, and the hit is always marked non-fatal.
	 */
	public static void logException(Exception exception) {
		if (legacyTracker != null) {
			try {
				legacyTracker.send(
						new HitBuilders.ExceptionBuilder()
								.setDescription(new StandardExceptionParser(App.getInstance(), null).getDescription(Thread.currentThread().getName(), exception))
								.setFatal(false)
								.build()
				);
			}
			catch(Exception ignored) {}
		}
	}

	/**
	 * Created on the first call and then reused.
	 */
	public static AppEventsLogger getFacebookLogger() {
		if (facebookLogger == null) {
			facebookLogger = AppEventsLogger.newLogger(App.getInstance());
		}
		return facebookLogger;
	}
}
