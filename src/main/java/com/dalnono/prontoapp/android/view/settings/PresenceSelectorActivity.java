/*
 * Shows five presence buttons and sets the user's presence when one is tapped. Button ids and
 * presence values are paired by array index, so both arrays must keep the same length and order.
 * onCreate saves each button's layout background in backgrounds and gives every button a shared
 * selector background instead. updateButtonsStatus then restores the saved background on the one
 * button whose value matches the current presence, which marks it as selected, and selectedIndex
 * remembers that button so only it is reverted when presence changes.
 */
package com.dalnono.prontoapp.android.view.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

public class PresenceSelectorActivity extends BaseCallAwareActivity {
	/**
	 * Kept in step with presenceIds: the button at index i sets the presence at index i.
	 */
	static final int[] buttonResIds = {
		R.id.presence_set_online,
		R.id.presence_set_away,
		R.id.presence_set_be_back,
		R.id.presence_set_busy,
		R.id.presence_set_offline
	};
	static final String[] presenceIds = {
		Presence.Online, Presence.Away, Presence.BeBack, Presence.Busy, Presence.Offline
	};

	/**
	 * Each button's own background, captured in onCreate; only the button of the current presence
	 * shows it.
	 */
	Drawable[] backgrounds = new Drawable[buttonResIds.length];
	/**
	 * Index of the button now showing its saved background, or -1 when none does, as before the
	 * first update.
	 */
	private int selectedIndex = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.presence_selector);

		// set listeners
		//
		setOnClickListeners( new int[] { R.id.presence_back_button});
		setOnClickListeners(buttonResIds);
		
		// Must mark buttons as 'not selected'
		//
		for (int i=0; i < backgrounds.length; i++) {
			View theButton = findViewById(buttonResIds[i]);
			// Saved before replacing it, because the layout's own background is what later marks a
			// button as selected.
			backgrounds[i] = theButton.getBackground();
			theButton.setBackgroundResource(R.drawable.button_white_background_selector);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnono.prontoapp.android.view.BaseActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Presence may have changed while the screen was hidden, so the marking is recomputed on
		// every resume.
		updateButtonsStatus();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnono.prontoapp.android.view.BaseActivity#onProntoServiceConnected()
	 */
	@Override
	public void onProntoServiceConnected() {}

	/*
	 * (non-Javadoc)
	 * @see com.dalnono.prontoapp.android.view.BaseActivity#onProntoBroadcast(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onProntoBroadcast(Context context, Intent intent) {}

	/*
	 * (non-Javadoc)
	 * @see com.dalnono.prontoapp.android.view.BaseActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// new status was selected
		//
		for (int i=0; i < backgrounds.length; i++) {
			// A presence button sets its value and closes the screen, so the switch below is
			// reached only by other buttons.
			if ( buttonResIds[i] == v.getId()) {
	
				// Do actual work
				Presence.setUserPresence(presenceIds[i]);
				updateButtonsStatus();
				finish(); // in pair with updateButtonsStatus()
				return;
			}
		}

		// other buttons
		//
		switch (v.getId()) {
		case R.id.presence_back_button:
			finish();
			break;
		}
	}

	private void updateButtonsStatus() {
		String currentPresence = Presence.getUserPresence();
		int newIndex = presenceIds.length;
		// Counts down from the last index and stops at the first match or at -1. For example, if
		// the current presence equals Presence.Busy the loop stops at 3, and a null or unknown
		// presence gives -1.
		for(; --newIndex >= 0 && !presenceIds[newIndex].equals( currentPresence); ); // 'newIndex' is actually an 'index of current value' or -1 for none
		// Nothing is redrawn when the marked button is already the right one.
		if (newIndex != selectedIndex) {
			if (selectedIndex >= 0) { // revert non-selected button to selector-style
				findViewById( buttonResIds[ selectedIndex]).setBackgroundResource( R.drawable.button_white_background_selector);
			}
			selectedIndex = newIndex;
			if (selectedIndex >= 0) { // switch to drawable of that was non-selector
				findViewById( buttonResIds[ selectedIndex]).setBackgroundDrawable( backgrounds[selectedIndex]); 
			}
		}
	}
}
