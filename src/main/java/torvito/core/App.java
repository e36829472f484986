package torvito.core;

import android.content.Context;
import android.os.Build;
import android.support.c.a_2;

import torvito.backend.AdBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.HistoryResponse;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.util.ResourcesUtil;
import torvito.util.ScreenSizeUtil;
import torvito.util.Utils;

import com.c.b_2;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.accountkit.AccountKit;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.f;
import com.google.gson.g;
import com.onesignal.r;
import com.squareup.a.ad;
import com.squareup.a.m;
import com.squareup.a.t;

import io.intercom.android.sdk.Intercom;

public class App extends b_2 {

	private static App instance;
	private static f gson;
	private static t picasso;
	public static boolean debugMode = false;
	public static boolean appInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set first so that static helpers reached during the steps below can use
		// App.getInstance().
		instance = this;

		Facebook.init(this);
		AppEventsLogger.activateApp(this);
		AccountKit.initialize(this);

		// Utils.init runs before Analytics.init, which is the first shown use of Config. Config's
		// static fields call Utils when the class loads.
		Utils.init(this);

		ProfileBackend.updateLoggedIn();
		ResourcesUtil.init(this);

		r.a(this).a();
		Analytics.init(this);

		CrittercismConfig crConfig = new CrittercismConfig();
		crConfig.a(false);
		Crittercism.a(this, Config.crashReportingAppId, crConfig);

		ScreenSizeUtil.init(this);

		Ad.initAdSdks(this);

		// mooPlayBuild builds skip both the AdBackend context and Intercom.
		if (!Config.mooPlayBuild) {
			AdBackend.setContext(this);
			Intercom.initialize(this, Config.intercomApiKey, Config.intercomApiSecret);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext always runs before onCreate.
		a_2.a(this);
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Built on first use and then shared. The custom deserializers for HistoryResponse and
	 * AdsResponse are registered here, so every use of getGson() gets them.
	 */
	public static f getGson() {
		if (gson == null) {
			gson = new g()
					.a(HistoryResponse.class, new HistoryResponse.Deserializer())
					.a(AdsResponse.class, new AdsResponse.Deserializer())
					.a();
		}
		return gson;
	}

	/**
	 * Needs instance, so it only works after onCreate. The ad step is added only on API 13 and
	 * above.
	 */
	public static t getPicasso() {
		if (picasso == null) {
			t.a_2 builder = new t.a_2(instance);
			if (Build.VERSION.SDK_INT >= 13) {
				builder = builder.a(new ad(instance));
			}
			picasso = builder.a(new m(instance)).a();
		}
		return picasso;
	}
}
