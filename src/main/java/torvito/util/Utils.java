package torvito.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Device, network and app facts and small helpers. init() must run first (App.onCreate).
 */
public class Utils {

	private static Context context;

	/**
	 * Which of the apps built from this code is running, from the package name.
	 */
	public static boolean isMoolockerApp;
	public static boolean isLazyBoxApp;
	public static boolean isCronusApp;

	/**
	 * Offer pages are requested as the system browser requests them.
	 */
	public static boolean sendBrowserRequestHeader = true;

	public static void init(Context context) {
		Utils.context = context.getApplicationContext();
		String packageName = getPackageName();
		isMoolockerApp = packageName.equalsIgnoreCase("com.moolocker");
		isLazyBoxApp = packageName.equalsIgnoreCase("com.lazy.box");
		isCronusApp = packageName.toLowerCase(Locale.US).contains("cronus");
	}

	public static String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * The versionName of the installed app, e.g. "1.2".
	 */
	public static String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * The kind of the active connection: "wifi", "mobile", "vpn", another type's name in lower
	 * case, or "none".
	 */
	public static String getNetworkStatus() {
		NetworkInfo info = getActiveNetwork();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			case ConnectivityManager.TYPE_VPN:
				return "vpn";
			default:
				return info.getTypeName().toLowerCase(Locale.US);
		}
	}

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The phone's IMEI/MEID where the app may read it, else the Android id.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			deviceId = telephony.getDeviceId();
		} catch (SecurityException e) {
			// without the phone permission, and on newer systems, the id is kept from the app
		}
		return deviceId != null ? deviceId : getAndroidId(context);
	}

	/**
	 * Blocks on Google Play services, so it runs off the main thread. Without an advertising id
	 * (no Play services, or the user opted out) the Android id stands in.
	 */
	public static String getAdvertisingIdOrDeviceId(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (info != null && info.getId() != null && !info.isLimitAdTrackingEnabled()) {
				return info.getId();
			}
		} catch (Exception e) {
			// Play services missing, not ready or failing
		}
		return getAndroidId(context);
	}

	/**
	 * The upper-case ISO country code of the SIM, else of the network, else of the locale; null
	 * when none is known.
	 */
	public static String getCountryCode() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = null;
		if (telephony != null) {
			country = telephony.getSimCountryIso();
			if (country == null || country.isEmpty()) {
				country = telephony.getNetworkCountryIso();
			}
		}
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry();
		}
		return country == null || country.isEmpty() ? null : country.toUpperCase(Locale.US);
	}

	public static String getNetworkOperatorName() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null ? telephony.getNetworkOperatorName() : "";
	}

	/**
	 * The user's locale, e.g. "en_US".
	 */
	public static String getLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * The user's language code, e.g. "en".
	 */
	public static String getLanguageId() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * E.g. "Google Pixel 3, Android 9 (API 28)".
	 */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static String getTimeZoneName() {
		return TimeZone.getDefault().getID();
	}

	public static String base64Encode(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * URL-encoded "key=value" pairs joined by "&", to append to a link ending in "?" or "&".
	 */
	public static String buildQuery(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			String value = entry.getValue() != null ? entry.getValue() : "";
			try {
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return query.toString();
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Seconds since the epoch.
	 */
	public static int currentTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static Calendar toCalendar(int timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000L);
		return calendar;
	}

	public static void showSnackbar(String message, View view) {
		Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the app may draw over other apps (granted at install before Android 6).
	 */
	public static boolean canDrawOverlays() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	public static boolean isAppInstalled(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Detaches the view and frees it; it can't be used afterwards.
	 */
	public static void destroyWebView(WebView webView) {
		if (webView.getParent() instanceof ViewGroup) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.stopLoading();
		webView.removeAllViews();
		webView.destroy();
	}

	/**
	 * The terms the signed-in member's profile names, else the app's terms page.
	 */
	public static void openTermsOfService() {
		ProfileResponse profile = ProfileBackend.isLoggedIn() ? ProfileBackend.getCachedProfile() : null;
		String url = profile != null && profile.tos != null ? profile.tos : Link.MOOCASH_URL + "ty=tos";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * With logging on, appends the line with the time to log.txt in the app's external files
	 * folder.
	 */
	public static void logToFile(String text) {
		if (!Config.loggingEnabled) {
			return;
		}
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		try {
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			try {
				writer.write(new Date() + " " + text + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// the log is a debugging aid; a failed write is not an app error
		}
	}
}
