/*
 * Non-dialer keypad that sends each pressed key as a DTMF tone on the call named by the intent's
 * call ID. Keys typed so far are stored on the Call, saved on pause and loaded back on resume. The
 * screen closes when no such call exists or when it ends.
 */
package com.dalnono.prontoapp.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Call;
import com.dalnono.prontoapp.android.svc.Core;

/**
 * The keypad activity used to send DTMFs during a call.
 */
public class SendDTMFActivity extends KeyPadActivity {

    /** The the call. */
    private Call theCall;

    public SendDTMFActivity() {
        super( false );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.key_pad);

        // Without a known call the screen finishes at once and theCall stays null, which the pause
        // and resume paths check.
        if ((theCall = Call.getById(getIntent().getStringExtra(Core.Extra.callID))) == null) {
            finish();
        } else {
            subscribeToProntoEvent(Core.Broadcast.callEnded);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (theCall != null) {
            mNumberBuf.setLength(0);
            mNumberBuf.append(theCall.getDTMFSetSent());
        }
    }

    @Override
    public void onPause() {
        if (theCall != null) {
            theCall.setDTMFSetSent(mNumberBuf.toString());
        }
        super.onPause();
    }

    @Override
    protected void onProntoBroadcast(Context ctx, Intent intent) {
        // End events for other calls are ignored; the IDs are compared ignoring case.
        if (Core.Broadcast.callEnded.equals(intent.getAction())
            && theCall.getCallLeg().equalsIgnoreCase(intent.getStringExtra(Core.Extra.callID))) {
            finish();
        }
    }

    @Override
    protected void onKeyPadClick(char code) {
        // '*' maps to 10, '#' to 11 and digits to 0–9; the flag is true when the configured send
        // method is "signal".
        theCall.sendDTMF(AppSettings.getDTMFSendMethod().equals("signal"), code == '*' ? 10 : code == '#' ? 11
                : code - '0');
    }

}
