/*
 * Stores the running Application in a static field during onCreate, so static helpers can reach
 * the default SharedPreferences, one shared editor and the connectivity service without a Context.
 * Every static method depends on onCreate having run first, because app and editor are null until
 * then.
 */
package com.vallaria.dialer.graphics;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

// The application: static access to its preferences and network state from every screen.
public class Engin extends Application {
	private static Engin app;
	private static SharedPreferences.Editor editor;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		editor = getPref().edit();
	}

	public static SharedPreferences getPref() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	// One editor for the whole app, so that a value put through one call is committed by another.
	public static SharedPreferences.Editor getEditor() {
		return editor;
	}

	public static PrefProviderWrapper getPrefProviderWrapper() {
		return new PrefProviderWrapper();
	}

	public static boolean isOnline() {
		// When there is no active network, getActiveNetworkInfo gives null, which reads as
		// offline. A network that exists but is not yet connected also gives false.
		NetworkInfo info = ((ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Reads the SIP account's settings that the account wizard saves.
	public static class PrefProviderWrapper {
		public String getPreferenceStringValue(String key) {
			// A key that was never saved gives null.
			return getPref().getString(key, null);
		}
	}
}
