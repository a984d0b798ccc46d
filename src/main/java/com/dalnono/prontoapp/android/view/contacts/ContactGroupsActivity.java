/*
 * Lets the user pick which contact group the contact list shows. Each of the four group buttons
 * stores its filter in AppSettings and closes the screen.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

public class ContactGroupsActivity extends BaseCallAwareActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_groups);
		setOnClickListeners(new int[]{
				R.id.group_all,
				R.id.group_roster,
				R.id.group_last_contacted,
				R.id.group_phone_contacts
		});
	}

	@Override
	public void onProntoServiceConnected() {
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
	}

	@Override
	public void onClick(View view) {
		// Only the four group buttons store a filter and close the screen; any other view returns
		// early, so the screen stays open.
		switch (view.getId()) {
			case R.id.group_all:
				AppSettings.setCurrentGroupFilter(CGPContact.GroupFilter.ALL_CONTACTS);
				break;
			case R.id.group_roster:
				AppSettings.setCurrentGroupFilter(CGPContact.GroupFilter.ROSTER);
				break;
			case R.id.group_last_contacted:
				AppSettings.setCurrentGroupFilter(CGPContact.GroupFilter.MOST_CONTACTED);
				break;
			case R.id.group_phone_contacts:
				AppSettings.setCurrentGroupFilter(CGPContact.GroupFilter.PHONE_CONTACTS);
				break;
			default:
				return;
		}
		finish();
	}
}
