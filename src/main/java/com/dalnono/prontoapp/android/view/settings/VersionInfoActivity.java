/*
 * A preference screen showing three version strings: the app's version name and code from the
 * package manager, the Session library version and the Plugin version. onResume re-reads them
 * every time. A failure to read the app or Plugin version is logged and shown as "unknown".
 */
package com.dalnono.prontoapp.android.view.settings;

import android.os.Bundle;

import com.dalnono.media.Plugin;
import com.dalnono.media.PluginException;
import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.PreferenceBaseActivity;
import com.dalnono.ximss.Session;

public class VersionInfoActivity extends PreferenceBaseActivity {
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		addPreferencesFromResource( R.xml.version_info_settings);
		setContentView( R.layout.system_settings);

		initEvents();
	}

	private void initEvents() {}

	@Override
	protected void onResume() {
		super.onResume();
		readInfo();
	}

	void readInfo() {
		String data;
		try {
			// Formatted as the version name followed by the version code in parentheses.
			data = String.format( "%s (%s)",
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception err) {
			DebugLog.err("failed to read app version", err);
			data = "unknown";
		}
		// These keys must match the preferences in version_info_settings, or findPreference
		// returns null.
		findPreference("vinfo_pronto").setSummary( data);
		findPreference("vinfo_ximss").setSummary( Session.getVersion());
		try {
			data = Plugin.getVersion();
		} catch (PluginException err) {
			DebugLog.err("failed to read Plugin version", err);
			data = "unknown";
		}
		findPreference("vinfo_plugin").setSummary( data);
	}
}
