/*
 * Base class for preference screens. It gives every subclass the common options menu from
 * CommonMenu and closes the screen when Core broadcasts loggedOut. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it listens only while the activity exists.
 */
package com.dalnono.prontoapp.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;

public class PreferenceBaseActivity extends PreferenceActivity
{
	private class ProntoBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context aContext, Intent anIntent )
		{
			if( anIntent.getAction().equals( Core.Broadcast.loggedOut ) )
			{
				// finish this activity if logged out
				PreferenceBaseActivity.this.finish();
			}
		}
	}

	/**
	 * Created per instance so that onDestroy unregisters the same object onCreate registered.
	 */
	private ProntoBroadcastReceiver theBroadcastReceiver = new ProntoBroadcastReceiver();
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		registerReceiver( theBroadcastReceiver, 
			new IntentFilter( Core.Broadcast.loggedOut ) );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		CommonMenu.onCreateOptionsMenu( menu, this );
		// Returning true always shows the menu CommonMenu filled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem aMenuItem )
	{
		return CommonMenu.onOptionsItemSelected( aMenuItem, this );
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver( theBroadcastReceiver );
		super.onDestroy();
	}
}
