package torvito.core;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.g;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All trackers are static and stay null until init() runs, and until then every track method does
 * nothing.
 */
public class Analytics {

	private static c_2 defaultTracker;
	private static g primaryTracker;
	private static g legacyTracker;
	private static g secondaryTracker;
	private static AppEventsLogger facebookLogger;

	public static void init(Context context) {
		// Only the first call creates trackers; later calls keep the existing ones.
		if (defaultTracker == null) {
			defaultTracker = c_2.a(context);
			primaryTracker = defaultTracker.a(Config.analyticsTrackerId);
			primaryTracker.b(false);
			primaryTracker.a(false);

			secondaryTracker = defaultTracker.a(Config.getAnalyticsTrackerId());
			secondaryTracker.b(false);
			secondaryTracker.a(false);

			legacyTracker = defaultTracker.a("YOUR_GA_LEGACY_TRACKING_ID");
			legacyTracker.a(true);
			legacyTracker.b(false);
		}
	}

	public static synchronized void trackScreen(String screenName, LinkedHashMap<String, String> dimensions) {
		// Dimensions are appended in insertion order, e.g. "Home" with {a=1, b=2} becomes
		// "Home?a=1&b=2". An empty map leaves the name unchanged.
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

			primaryTracker.a(screenName);
			if (secondaryTracker != null) {
				secondaryTracker.a(screenName);
			}

			Map<String, String> params = new d_2.d_3().a();
			// Send failures are swallowed so analytics can never throw into the calling screen.
			try {
				primaryTracker.a(params);
				if (secondaryTracker != null) {
					secondaryTracker.a(params);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Goes to the primary and secondary trackers only, never the legacy one, with the event value
	 * fixed at 0.
	 */
	public static void trackEvent(String category, String action, String label) {
		if (primaryTracker != null) {
			Map<String, String> params = new d_2.a_2()
										.a(category)
										.b(action)
										.c(label)
										.a(0L)
										.a();

			try {
				primaryTracker.a(params);
				if (secondaryTracker != null) {
					secondaryTracker.a(params);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Goes to the legacy tracker only.
	 */
	public static void trackLegacyEvent(String category, String action, String label) {
		if (legacyTracker != null) {
			Map<String, String> params = new d_2.a_2()
										.a(category)
										.b(action)
										.c(label)
										.a(0L)
										.a();

			try {
				legacyTracker.a(params);
			} catch (Exception e) {}
		}
	}

	/**
	 * Exceptions are reported only to the legacy tracker, and any failure while reporting is
	 * ignored.
	 */
	public static void logException(Exception exception) {
		if (legacyTracker != null) {
			try {
				legacyTracker.a(
						new d_2.b_2()
								.a(new f(App.getInstance(), null).a(Thread.currentThread().getName(), exception))
								.a(false)
								.a()
				);
			}
			catch(Exception ignored) {}
		}
	}

	/**
	 * Created on first use, so App.onCreate must already have set the instance.
	 */
	public static AppEventsLogger getFacebookLogger() {
		if (facebookLogger == null) {
			facebookLogger = AppEventsLogger.newLogger(App.getInstance());
		}
		return facebookLogger;
	}
}
