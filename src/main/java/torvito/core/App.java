/*
 * Application subclass that sets up the SDKs and helper classes once per process in onCreate. It
 * also exposes itself and lazily built shared Gson and Picasso instances through static getters.
 * MultiDex is installed in attachBaseContext, which runs before onCreate and so before any of this
 * setup.
 */
package torvito.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDex;

import torvito.backend.AdBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.HistoryResponse;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.receiver.PackageReceiver;
import torvito.util.ResourcesUtil;
import torvito.util.ScreenSizeUtil;
import torvito.util.Utils;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.accountkit.AccountKit;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OneSignal;
import com.orm.SugarApp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import io.intercom.android.sdk.Intercom;

public class App extends SugarApp {

	private static App instance;
	private static Gson gson;
	private static Picasso picasso;
	public static boolean lockscreenServiceStarted = false;
	public static boolean appInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any SDK or helper starts, so code called later in onCreate can already use
		// getInstance().
		instance = this;

		Facebook.init(this);
		AppEventsLogger.activateApp(this);
		AccountKit.initialize(this);

		// Must come before Analytics.init. That call is the first to read Config, and loading
		// Config runs Utils.getPackageName() and reads Utils flags in its static fields.
		Utils.init(this);

		ProfileBackend.updateLoggedIn();
		ResourcesUtil.init(this);

		OneSignal.startInit(this).init();
		Analytics.init(this);

		CrittercismConfig crConfig = new CrittercismConfig();
		// Crash reporting stays on, but network service monitoring is turned off.
		crConfig.setServiceMonitoringEnabled(false);
		Crittercism.initialize(this, Config.crashReportingAppId, crConfig);

		ScreenSizeUtil.init(this);

		Ad.initAdSdks(this);

		// Installs and removals of offered apps are reported; a receiver named in the manifest
		// no longer gets these broadcasts.
		IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addDataScheme("package");
		registerReceiver(new PackageReceiver(), packages);

		// As Config computes it, mooPlayBuild compares two fixed strings and is false, so this
		// block runs.
		if (!Config.mooPlayBuild) {
			AdBackend.setContext(this);
			Intercom.initialize(this, Config.intercomApiKey, Config.intercomApiSecret);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads the secondary dex files before any class in them is needed by onCreate.
		MultiDex.install(this);
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Only HistoryResponse and AdsResponse use custom deserializers; every other type goes through
	 * Gson's default reflection.
	 */
	public static Gson getGson() {
		if (gson == null) {
			gson = new GsonBuilder()
					.registerTypeAdapter(HistoryResponse.class, new HistoryResponse.Deserializer())
					.registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer())
					.create();
		}
		return gson;
	}

	/**
	 * Needs instance, so it only works after onCreate. The downloader is set only on API 13 and
	 * above.
	 */
	public static Picasso getPicasso() {
		if (picasso == null) {
			Picasso.Builder builder = new Picasso.Builder(instance);
			if (Build.VERSION.SDK_INT >= 13) {
				builder = builder.downloader(new UrlConnectionDownloader(instance));
			}
			picasso = builder.memoryCache(new LruCache(instance)).build();
		}
		return picasso;
	}
}
