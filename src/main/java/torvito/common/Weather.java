/*
 * Receives weather results from the client built in the constructor, maps each result's code to a
 * short icon string, stores the result in the default shared preferences with a timestamp, and
 * hands both to the Listener. The three failure callbacks only write a debug log line. Once
 * release() has cleared the listener, a(d_2) returns without doing anything.
 */
package torvito.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import torvito.core.App;
import torvito.core.Logger;
import torvito.util.Utils;

import e.a.d_2;
import e.a.e_2;
import e.a.f;
import e.a.g;

public class Weather implements f, g {

	/**
	 * The application context is kept rather than the caller's context, so this object holds no
	 * reference to an Activity or other short-lived context.
	 */
	private Context appContext;
	private e_2 weatherClient;
	private SharedPreferences preferences;
	private Listener listener;

	public Weather(Context context, Listener listener) {
		this.appContext = context.getApplicationContext();
		this.listener = listener;

		preferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
		weatherClient = e_2.a(5000, 5000, true);
		weatherClient.a(this);
		weatherClient.a(true);
		weatherClient.a(e_2.b_2.CELSIUS);
		weatherClient.a(e_2.a_2.GPS);
		weatherClient.a(this.appContext, this);
	}

	public void release() {
		// The cast picks the overload of a that takes an f; a bare null would not compile because
		// a has several one-argument overloads.
		weatherClient.a((f) null);
		listener = null;
		appContext = null;
	}

	/**
	 * Any code from 0 to 47 gives a one-character string, and any other code, negative ones
	 * included, gives "Not Available". For example, 32 returns "1", 3 returns "9" and 48 returns
	 * "Not Available".
	 */
	private String toIconCode(int code) {
		String iconCode = "Not Available";
		switch (code) {
			case 0: iconCode = "0"; break;
			case 1: iconCode = "0"; break;
			case 2: iconCode = "0"; break;
			case 3: iconCode = "9"; break;
			case 4: iconCode = "9"; break;
			case 5: iconCode = "a"; break;
			case 6: iconCode = "a"; break;
			case 7: iconCode = "a"; break;
			case 8: iconCode = "a"; break;
			case 9: iconCode = "a"; break;
			case 10: iconCode = "a"; break;
			case 11: iconCode = "7"; break;
			case 12: iconCode = "7"; break;
			case 13: iconCode = "a"; break;
			case 14: iconCode = "a"; break;
			case 15: iconCode = "a"; break;
			case 16: iconCode = "a"; break;
			case 17: iconCode = "a"; break;
			case 18: iconCode = "a"; break;
			case 19: iconCode = "b"; break;
			case 20: iconCode = "b"; break;
			case 21: iconCode = "b"; break;
			case 22: iconCode = "b"; break;
			case 23: iconCode = "0"; break;
			case 24: iconCode = "0"; break;
			case 25: iconCode = "a"; break;
			case 26: iconCode = "5"; break;
			case 27: iconCode = "5"; break;
			case 28: iconCode = "5"; break;
			case 29: iconCode = "4"; break;
			case 30: iconCode = "2"; break;
			case 31: iconCode = "3"; break;
			case 32: iconCode = "1"; break;
			case 33: iconCode = "3"; break;
			case 34: iconCode = "1"; break;
			case 35: iconCode = "6"; break;
			case 36: iconCode = "1"; break;
			case 37: iconCode = "8"; break;
			case 38: iconCode = "8"; break;
			case 39: iconCode = "8"; break;
			case 40: iconCode = "7"; break;
			case 41: iconCode = "a"; break;
			case 42: iconCode = "a"; break;
			case 43: iconCode = "a"; break;
			case 44: iconCode = "4"; break;
			case 45: iconCode = "9"; break;
			case 46: iconCode = "a"; break;
			case 47: iconCode = "9"; break;
		}
		return iconCode;
	}

	@Override
	public void a(d_2 weather) {
		if (listener != null && weather != null) {
			String iconCode = toIconCode(weather.b());
			// The returned string is stored under the weather_response key next to the time it was
			// saved.
			String json = App.getGson().a(weather);
			if (preferences != null) {
				// apply() commits the edit in memory at once and writes it to disk in the
				// background, so this callback does not wait on storage.
				preferences.edit()
					.putString("weather_response", json)
					.putInt("weather_timestamp", Utils.currentTimestamp())
					.apply();

				listener.onWeatherLoaded(weather, iconCode);
			}
		}
	}

	@Override
	public void a(Exception e) {
		// A null message is concatenated as the text "null".
		Logger.debug("Weather onFailConnection, e=" + e.getMessage());
	}

	@Override
	public void b(Exception e) {
		Logger.debug("Weather onFailParsing, e=" + e.getMessage());
	}

	@Override
	public void c(Exception e) {
		Logger.debug("Weather onFailFindLocation, e=" + e.getMessage());
	}

	/**
	 * Called on whatever thread the client uses to deliver a(d_2).
	 */
	public interface Listener {
		void onWeatherLoaded(d_2 weatherResponse, String iconCode);
	}
}
