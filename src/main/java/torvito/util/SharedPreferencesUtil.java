/*
 * Wraps the private preferences file named "settings". Each instance opens the same file, so
 * values written through one are seen by the others, and each setter saves its one key at once.
 */
package torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (screen lock type, PIN, spin state), kept apart from other stored data so
 * that clear() resets only these.
 */
public class SharedPreferencesUtil {

	private final SharedPreferences preferences;

	public SharedPreferencesUtil(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// apply() changes the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void clear() {
		// Removes every key in this file only, so each getter returns its default afterwards.
		preferences.edit().clear().apply();
	}
}
