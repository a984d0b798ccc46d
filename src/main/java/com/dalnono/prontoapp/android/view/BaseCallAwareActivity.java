/*
 * Activity base that shows or hides a "return to call" header whenever the service broadcasts that
 * a call ended, changed state or came in, and again on each start. The header view is looked up
 * lazily in the current layout and opens the call screen when tapped. Options menu creation and
 * selection are delegated to CommonMenu.
 */
package com.dalnono.prontoapp.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Call;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;

/**
 * Common subclass for any activity having access to active calls
 */

abstract public class BaseCallAwareActivity extends BaseActivity {
    private CallStatusChangeReceiver statusChangeReceiver = new CallStatusChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver instance is registered for three actions and unregistered once in
        // onDestroy; BaseActivity's receiver is separate.
        this.registerReceiver(statusChangeReceiver, new IntentFilter(
                Core.Broadcast.callEnded));
        this.registerReceiver(statusChangeReceiver, new IntentFilter(
                Core.Broadcast.callStateChanged));
        this.registerReceiver(statusChangeReceiver, new IntentFilter(
                Core.Broadcast.callIncoming));
    }

    protected void onDestroy() {
        this.unregisterReceiver(statusChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the badge when the screen becomes visible, by which time the subclass has set
        // its layout, so the lazy lookup in updateCallStatus can find the header.
        updateCallStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        CommonMenu.onCreateOptionsMenu(menu, this);
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return CommonMenu.onOptionsItemSelected(item, this);
    }

    private View callBadge;

    private class CallStatusChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCallStatus();
        }
    }

    protected void updateCallStatus() {
        // If the layout has no header view, the field stays null and the lookup is retried on
        // every later call.
        if (callBadge == null) {
            callBadge = findViewById(R.id.return_to_call_header);
            if (callBadge != null) {
                callBadge.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CallLegActivity.startActivityForAnyCall(BaseCallAwareActivity.this);
                    }
                });
            }
        }
        if (callBadge != null) {
            // Shown only while Call.findOtherCall(null) returns a call.
            callBadge.setVisibility(Call.findOtherCall(null) != null ? View.VISIBLE : View.GONE);
        }
    }
}
