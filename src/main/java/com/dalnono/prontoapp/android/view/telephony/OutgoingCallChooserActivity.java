package com.dalnono.prontoapp.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.LoginActivity;
import com.dalnono.prontoapp.android.view.MainActivity;

import java.util.List;

/**
 * The activity for intercepting "call" commands and starting Pronto calls.
 * 
 */
public class OutgoingCallChooserActivity extends BaseActivity {
	/** Activities available for PSTN calls. */
	private static List< ResolveInfo > intentsForPSTNCall = null;
	
	/** The phone number. */
	private String phoneNumber;

    @Override
    public void onProntoBroadcast(Context ctx, Intent intent) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // Intentionally left blank
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve target phone number
        phoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
        // Without a number in the intent, finish without showing anything.
        if (phoneNumber != null) {
            callViaPronto();
        } else {
            finish();
        }
    }

    /**
     * Start Pronto call.
     */
    private void callViaPronto() {
        // Call directly when connected, otherwise log in first
        if (Core.isConnectedToServer()) {
            // When already connected, the call starts at once.
            CallLegActivity.startNewCall(this, phoneNumber, true);
        } else {
            // Otherwise login is started with the number in the callTo extra.
            startActivity(new Intent(this, LoginActivity.class).putExtra(MainActivity.Extra.callTo, phoneNumber));
        }
        // Finishes in both cases, so this activity never stays on the back stack.
        finish();
    }

}
