/*
 * Main settings screen showing the user's name, photo, presence and status. Its buttons open the
 * presence, status, system settings and file screens, or start logout. updatePresenceInfo
 * refreshes the profile views on every resume and on every broadcast; onCreate subscribes the
 * screen to the presence-changed event. Logout shows a non-cancelable progress dialog while
 * Core.logout runs, and onDestroy dismisses that dialog.
 */
package com.dalnono.prontoapp.android.view.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.files.FileCategoriesActivity;

public class SettingsActivity extends BaseCallAwareActivity {

	private ProgressDialog mProgressDialog;
	/**
	 * Request code for the file screen; onActivityResult ignores the result.
	 */
	private static final int FILE_SELECTOR_REQUEST = 1111;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setContentView( R.layout.settings);
		
		// The files entry is hidden completely, not just disabled, when AppSettings does not allow
		// files.
		findViewById(R.id.files).setVisibility(AppSettings.isFilesAllow() ? View.VISIBLE : View.GONE);
		
		setOnClickListeners( new int[] { R.id.settings_roster, R.id.logout_button, R.id.edit_button, R.id.presence_status, R.id.files });

		mProgressDialog = new ProgressDialog( this);
		mProgressDialog.setMessage(getResources().getString(R.string.loggingOutMessage));
		// The user cannot dismiss the dialog, so once shown it stays up until onDestroy.
		mProgressDialog.setCancelable(false);
		
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePresenceInfo();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so a showing dialog does not outlive the activity's window.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onProntoServiceConnected() { }

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		// Every subscribed broadcast triggers a full refresh, without looking at the intent.
		updatePresenceInfo();
	}

	private void updatePresenceInfo() {
		// Any error while filling the views is printed and swallowed, so a failed refresh leaves
		// the earlier content in place.
		try {
			CGPContact me = Core.getMyProfile();
			((TextView)findViewById(R.id.settings_name)).setText( me != null ? me.getNonNullRealName() : "");
			TextView mPresenceText = (TextView)findViewById(R.id.settings_roster);
			Presence.putIntoTextView(this, mPresenceText, Presence.getMyPresenceInfo(), true);
			TextView mStatusText = (TextView)findViewById(R.id.presence_status);
			Presence.putIntoStatusTextView(this, mStatusText);
			Bitmap photo = Core.getMyPhoto();
			// With no photo, the image view keeps whatever it showed before.
			if(photo!=null) {
				((ImageView)this.findViewById(R.id.contactImage)).setImageBitmap(photo);
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_button:
			startActivity( new Intent( this, SystemSettingsActivity.class));
			break;
		case R.id.logout_button:
			initiateLogoutProcess();
			break;
		case R.id.settings_roster:
			startActivity( new Intent( this, PresenceSelectorActivity.class));
			break;
		case R.id.presence_status:
			startActivity( new Intent( this, PresenceStatusActivity.class));
			break;
		case R.id.files:
			startActivityForResult(
					new Intent( this, FileCategoriesActivity.class).
					putExtra( "uploadPicker", false),
					FILE_SELECTOR_REQUEST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {}
	
	private void initiateLogoutProcess() {
		// Logout starts only while a session is in progress; otherwise the tap does nothing.
		if (Core.isSessionInProgress()) {
			mProgressDialog.show();
			Core.logout();
		}
	}
}
