/*
 * Lets the user type a status message or pick a saved one, and sets it as their status. The text
 * field autocompletes from custom statuses read once from AppSettings. Picking a suggestion, the
 * send button and the clear button all end in changeStatus. changeStatus stores a non-empty
 * message that is not yet in the list, sets the status, refreshes the field and closes the screen.
 * The field may show the R.string.statusEmpty placeholder, which is treated as empty text both on
 * focus and on send.
 */
package com.dalnono.prontoapp.android.view.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import java.util.Arrays;

public class PresenceStatusActivity extends BaseCallAwareActivity {
	
	private AutoCompleteTextView mStatusText;
	/**
	 * Suggestions loaded once in onCreate; changeStatus checks new messages against this array.
	 */
	private String[] vals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.presence_status);
		setOnClickListeners( new int[] { R.id.presence_back_button, R.id.status_send_button, R.id.presence_status_value, R.id.status_clear_button });

		mStatusText = (AutoCompleteTextView)this.findViewById(R.id.presence_status_value);
		updateStatus();

		vals = AppSettings.getCustomStatuses();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, vals);

		// Suggestions appear after a single typed character.
		mStatusText.setThreshold(1);
		mStatusText.setAdapter(adapter);
		
		mStatusText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Removes the placeholder on focus so the user starts typing in an empty field; a
				// real status is left as it is.
				if (hasFocus && mStatusText.getText().toString().trim().equals(getString(R.string.statusEmpty))) {
					mStatusText.setText("");
				}
			}
		});
		
		final Drawable img = getResources().getDrawable(
				R.drawable.filter_clear_icon);
		mStatusText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release inside the rightmost strip, as wide as the clear icon plus the
					// right padding, counts as a tap on the icon. The text is emptied and the
					// event is turned into a cancel, so the field does not treat it as a normal
					// click.
					if (event.getX() > mStatusText.getWidth()
							- mStatusText.getPaddingRight()
							- img.getIntrinsicWidth()) {
						mStatusText.setText("");
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
				// Returning false lets the field still receive the event, cancelled or not.
				return false;
			}
		});
		
		mStatusText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a suggestion applies it at once, without pressing send.
				String status =((TextView)view).getText().toString();
				changeStatus(status);
			}
		});
    }

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {}
	
	@Override
	public void onResume() {
		super.onResume();
		updateStatus();
	}
	
	private void updateStatus() {
		Presence.putIntoStatusTextView( this, mStatusText);
	}
	
	private void changeStatus( String status) {
		
		if (!TextUtils.isEmpty(status)) {  //  If this isn't cleaning the status
			// Example: if vals holds "At lunch", sending "At lunch" appends nothing, while "In a
			// meeting" is appended for later autocompletion.
			if (Arrays.asList(vals).indexOf(status) < 0) { // If the list doesn't contain the new status message
				AppSettings.appendCustomStatus(status);    // we append it to the cache, so the next AutoCompletion will contain it
			}
		}
		
		// Also reached with empty text, which is how the clear button and an emptied field arrive
		// here.
		Presence.setMyStatus(status);
		updateStatus();
		finish();
	}
	
	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
	    case R.id.presence_back_button:
	    	finish();
	    	break;
	    case R.id.status_clear_button:
	        changeStatus("");
	        break;
	    case R.id.status_send_button:
	        String status = mStatusText.getText().toString();
	        // The placeholder text is sent as an empty status, not as a literal message.
	        if (getString(R.string.statusEmpty).equals(status)) status = "";
	        changeStatus(status);
	        break;
	    }
	}
}
