/*
 * Shows the preferences loaded from the settings XML and applies each change as soon as the shared
 * preferences report it.
 */
package com.dalnono.prontoapp.android.view.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.PreferenceBaseActivity;

/**
 * The application settings (res/xml/settings.xml); changes take effect at once.
 */
public class SystemSettingsActivity extends PreferenceBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		addPreferencesFromResource( R.xml.settings);
		setContentView( R.layout.system_settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause ties the callback to the visible screen;
		// changes made anywhere else aren't applied by this activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this);
		super.onPause();
	}

	public void onSharedPreferenceChanged( SharedPreferences prefs, String key) {
		// The dialer integration mode is applied whatever the session state. Sound volume and AECM
		// mode changes are applied only while a session is in progress and are otherwise not acted
		// on here.
		if( "prefs_gsm_trap_mode".equals( key)) {
			AppSettings.applyProntoDialerIntegrationMode();
		} else if( Core.isSessionInProgress()) {
			// the media engine is set up only within a session
			if( "prefs_sound_volume".equals( key)) {
				AppSettings.applyPluginSoundVolume();
			} else if( "prefs_aecm_mode".equals( key)) {
				Core.setAECMMode();
			}
		}
	}
}
