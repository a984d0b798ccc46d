/*
 * Hosts the main tab screen after login. It builds the tab list, with the chats tab only when chat
 * is enabled, and restores the last tab saved under the cgp.mainTab preference. On destroy it
 * saves the tab again, and it reports to Core both when it is created and when it is destroyed.
 * Intents received at creation and re-delivered ones both pass through switchOnIntent, which
 * starts a call, selects a tab, or shows any existing call.
 */
package com.dalnono.prontoapp.android.view;

import android.content.Intent;
import android.os.Bundle;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;
import com.dalnono.prontoapp.android.view.im.ChatsActivity;
import com.dalnono.prontoapp.android.view.recent.CallHistoryActivity;
import com.dalnono.prontoapp.android.view.settings.SettingsActivity;
import com.dalnono.prontoapp.android.view.tab.TabIndicator;
import com.dalnono.prontoapp.android.view.tab.TabIndicatorAdapter;
import com.dalnono.prontoapp.android.view.tab.TabWrapperActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;
import com.dalnono.prontoapp.android.view.telephony.DialActivity;

import java.util.ArrayList;

public class MainActivity extends TabWrapperActivity
{
	/**
	 * Tab tags; these values are also what cgp.mainTab stores and what jumpTo may name. The recent
	 * tab's tag is "callHistory".
	 */
	public class TAG
	{
		public static final String contacts = "contacts";
		public static final String chats = "chats";
        public static final String call = "call";
		public static final String recent = "callHistory";
		public static final String settings = "settings";
	}

	/**
	 * Intent extra keys; LoginActivity forwards its own intent's extras here.
	 */
	public class Extra
	{
		public static final String jumpTo = "jumpTo";
		public static final String chatWith = "chatWith";
		public static final String callTo = "callTo";
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		DebugLog.info( "MAIN: created" );
		
		super.onCreate( savedInstanceState );
		setContentView( R.layout.tab_host );

		ArrayList<TabIndicator> indicators = new ArrayList<TabIndicator>();
        indicators.add( new TabIndicator( TAG.contacts, ContactsActivity.class, this,
        		R.string.mainTabContactsLabel, R.drawable.tab_image_contacts_selector ) );
        // With chat disabled there are four tabs instead of five.
        if( !AppSettings.isChatDisabled() )
        {
            indicators.add( new TabIndicator( TAG.chats, ChatsActivity.class, this,
            		R.string.mainTabChatsLabel, R.drawable.tab_image_chats_selector ) );
        }
        indicators.add( new TabIndicator( TAG.call, DialActivity.class, this,
        		R.string.mainTabNewCallLabel, R.drawable.tab_image_new_call_selector ) );
        indicators.add( new TabIndicator( TAG.recent, CallHistoryActivity.class, this,
        		R.string.mainTabRecentLabel, R.drawable.tab_image_recent_selector ) );
        indicators.add( new TabIndicator( TAG.settings, SettingsActivity.class, this,
        		R.string.mainTabSettingsLabel, R.drawable.tab_image_settings_selector ) );

        setAdapter( new TabIndicatorAdapter( this, R.layout.tab_indicator, indicators ) );
        // Falls back to contacts when the preference has never been saved.
        setCurrentTabByTag( AppSettings.getStringPreference( this, "cgp.mainTab", TAG.contacts ) );
        
        Core.setMainActivityExists( true );

        // Runs after the saved tab is restored, so a jumpTo extra overrides it.
        switchOnIntent();
    }
	
	@Override
	protected void onNewIntent( Intent aNewIntent )
	{
		super.onNewIntent( aNewIntent );
		// Without setIntent, switchOnIntent would keep reading the intent the activity was first
		// created with.
		setIntent( aNewIntent );
		DebugLog.info( "MAIN: onNewIntent" );
		switchOnIntent();
	}

	@Override
	public void onDestroy()
	{
		DebugLog.info( "MAIN: destroyed" );
		Core.setMainActivityExists( false );
		// Stores the tab currently shown for the next onCreate to restore.
		AppSettings.setPreference( "cgp.mainTab", getCurrentTabTag() ); 

		super.onDestroy();
	}

	private void switchOnIntent()
	{
		// callTo takes priority, and jumpTo is ignored when both extras are present.
		if( getIntent().hasExtra( Extra.callTo ) )
		{
			CallLegActivity.startNewCall( this, getIntent().getStringExtra( Extra.callTo ), true );
		}
		else
		{
			String s = getIntent().getStringExtra( Extra.jumpTo );
			if( s != null )
			{
				// Normalises case for chats only, e.g. "CHATS" becomes "chats"; other tags are
				// passed on exactly as given.
				if( s.equalsIgnoreCase( TAG.chats ) )
				{
					s = TAG.chats;
				}
				setCurrentTabByTag( s );
	        }
			else
	        {
	            // With neither extra present, control goes to startActivityForAnyCall.
	            CallLegActivity.startActivityForAnyCall( this );
	        }
		}
	}
}
