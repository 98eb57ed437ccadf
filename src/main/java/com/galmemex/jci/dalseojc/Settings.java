/*
 * A preference screen built from XML whose version entry is retitled with the app name and the
 * package's versionName, and which logs changes to the two notification keys while it is visible.
 * onResume takes the screen's shared preferences into the static field and registers the listener;
 * onPause unregisters it. The static field is therefore set in onResume before onPause or any
 * change callback reads it.
 */
package com.galmemex.jci.dalseojc;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		/* Set version info */
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_GIDS);
			
			String version = getText(R.string.app_name).toString() + " Version " + pi.versionName;
			findPreference("version_info_pre").setTitle(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/* When settings pause, unregister preference change listener */
	@Override
	protected void onPause() {
	    // Uses the preferences stored by onResume.
	    settings.unregisterOnSharedPreferenceChangeListener(this);
	    super.onPause();
	}
	
	/* When settings resume, register preference change listener */
	@Override
	protected void onResume() {
		settings = getPreferenceScreen().getSharedPreferences();
	    settings.registerOnSharedPreferenceChangeListener(this);
	    super.onResume();
	}
	
	/* Log notification setting changes */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys are compared ignoring case and any other key is ignored; the new value is read back
		// from the stored preferences.
		if(key.equalsIgnoreCase(Common.PREFERENCE_KEY_NOTI_NOTICE)){
			Log.e("Settings", "Noti notice : " + settings.getBoolean(Common.PREFERENCE_KEY_NOTI_NOTICE, false));
		}
		else if(key.equalsIgnoreCase(Common.PREFERENCE_KEY_NOTI_COMMUNITY)){
			Log.e("Settings", "Noti community : " + settings.getBoolean(Common.PREFERENCE_KEY_NOTI_COMMUNITY, false));			
		}
	}
}
