/*
 * Base activity that binds to the Core service and subscribes one broadcast receiver to service
 * events. Network events are absorbed, a logout event finishes the activity, an error event
 * becomes an alert, and any other subscribed action is passed to the subclass's onProntoBroadcast.
 * A static reference to the last started activity ensures that only the visible screen shows error
 * alerts. All dialogs go through buildAlert, so at most one tracked dialog is open, and it is
 * dismissed when the activity is destroyed.
 */
package com.dalnono.prontoapp.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;

/**
 * Common Pronto Android activity subclass, provides onCreate functionality, that is,
 * subscription to service events and automatically exit on LOGGEDOUT event.
 */
// Common class for all ProntoAndroid activities, derived from Activity
abstract public class BaseActivity extends Activity implements View.OnClickListener {
    // Connection from this object to ProntoService
    private Core.Connection theServiceConnector = null;
    // Receiver of broadcasts
    private ProntoBroadcastReceiver theBroadcastReceiver = new ProntoBroadcastReceiver();

    /**
     * Set in onStart and cleared in onStop only if it still points here. When one activity opens
     * another, the new one starts before the old one stops, so this check keeps the old activity
     * from clearing the new activity's reference.
     */
    private static Activity lastStarted = null; // typically, the topmost started activity

    // The service, if connected
    private Core theService;

    // If a service connection is available
    protected Core getService() {
        return theService;
    }

    // If a service connection is established
    protected boolean isServiceConnected() {
        return theService != null;
    }

    // Are we resumed?
    private boolean hasBeenResumed = false;

    protected boolean isBaseResumed() { return hasBeenResumed; }

    // enable and disable error alerts from this activity
    private boolean suppressErrorAlerts;

    protected void setSuppressErrorAlerts(boolean value) { suppressErrorAlerts = value; }

    protected void log(String what) {
        String myName = toString();
        // Object.toString gives the class name and hash, so
        // "com.dalnono.prontoapp.android.view.CrashlogActivity@1a2b" is logged as
        // ".CrashlogActivity@1a2b". The dot stays because packageName has no trailing dot.
        if (myName.startsWith(BaseActivity.packageName)) myName = myName.substring(BaseActivity.packageName.length());
        DebugLog.info("activity[" + myName + "] " + what);
    }

    private ViewGroup.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("created");

        layoutParams = new ViewGroup.LayoutParams(getWindow().getAttributes());

        theServiceConnector = new Core.Connection() {
            public void serviceConnected(Core connectedService) {
                log("service connected");
                theService = connectedService;
                theService.startForeground(0, null);
                onProntoServiceConnected();
            }

            public void serviceDisconnected() {
                theService = null;
            }
        };

        // Bound through the application context; onDestroy must unbind through the same context.
        getApplicationContext().bindService(new Intent(this, Core.class), theServiceConnector, android.content.Context.BIND_AUTO_CREATE);

        // Each call registers the same receiver with another filter for one action; onDestroy
        // unregisters it once.
        subscribeToProntoEvent(Core.Broadcast.networkProblem);
        subscribeToProntoEvent(Core.Broadcast.networkFailure);
        subscribeToProntoEvent(Core.Broadcast.networkRecovered);
        subscribeToProntoEvent(Core.Broadcast.loggedOut);
        subscribeToProntoEvent(Core.Broadcast.error);
    }

    /**
     * Hook that runs after theService is set, for work that needs the service.
     */
    protected void onProntoServiceConnected() {}

    @Override
    protected void onDestroy() {

        // A null builder only dismisses the current dialog, so none stays attached to a destroyed
        // window.
        buildAlert(null); // close any open dialog

        if (theServiceConnector != null) getApplicationContext().unbindService(theServiceConnector);
        unregisterReceiver(theBroadcastReceiver);

        log("destroyed");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lastStarted = this;
        log("started");
    }

    @Override
    protected void onStop() {
        log("stopped");
        if (lastStarted == this) lastStarted = null;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("resumed");
        hasBeenResumed = true;
    }

    @Override
    protected void onPause() {
        log("paused");
        hasBeenResumed = false;
        super.onPause();
    }

    /**
     * Receives subscribed actions other than the five handled in the base receiver.
     */
    abstract protected void onProntoBroadcast(Context theContext, Intent theIntent);

    private class ProntoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context theContext, Intent theIntent) {
            String theAction = theIntent.getAction();
            log("got broadcast(" + theAction + ")");
            if (theAction != null) {
                // Network events are consumed here and never reach onProntoBroadcast.
                if (theAction.equals(Core.Broadcast.networkProblem) || theAction.equals(Core.Broadcast.networkRecovered) || theAction.equals(Core.Broadcast.networkFailure)) {
                    // nothing
                }
                else if (theAction.equals(Core.Broadcast.loggedOut)) {
                    finish();
                }
                else if (theAction.equals(Core.Broadcast.error)) {
                    // Only the most recently started activity shows the alert, so several live
                    // activities do not each pop one up.
                    if (lastStarted == BaseActivity.this && !suppressErrorAlerts) {
                        // The text id arrives as a long extra and is narrowed to int; when the
                        // extra is missing it is 0, which showErrorAlert treats as no text.
                        showErrorAlert((int) theIntent.getLongExtra(Core.Extra.errorTextId, 0), theIntent.getStringExtra(Core.Extra.errorText));
                    }
                }
                else onProntoBroadcast(theContext, theIntent);
            }
        }
    }

    public void subscribeToProntoEvent(String theEvent) {
        // Also used by subclasses; actions the base receiver does not handle are delivered to
        // onProntoBroadcast.
        registerReceiver(theBroadcastReceiver, new IntentFilter(theEvent));
    }

    static final String packageName = "com.dalnono.prontoapp.android.view";

    protected String getPrivateStringPreference(String theKey, String theDefaultValue) {
        // getPreferences is private to this activity class, so keys are not shared with other
        // activities.
        SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
        return savedPreferences.getString(theKey, theDefaultValue);
    }

    protected void setPrivatePreference(String theKey, String theValue) {
        SharedPreferences.Editor thePrivatePreferences = getPreferences(Context.MODE_PRIVATE).edit();
        thePrivatePreferences.putString(theKey, theValue);
        // commit writes synchronously on the calling thread.
        thePrivatePreferences.commit();
    }

    protected void setOnClickListeners(int[] viewsWithClick) {
        for (int theId : viewsWithClick) {
            View theView = findViewById(theId);
            // Ids not present in the current layout are skipped; clicks go to this activity's
            // onClick.
            if (theView != null) theView.setOnClickListener(this);
        }
    }

    /**
     * With listOnly true, realId is shown and stubId hidden; with false, the two are swapped, so
     * the stub is shown. Both views must exist in the layout.
     */
    protected void setVisibleListView(int realId, int stubId, boolean listOnly) {
        if (!listOnly) {
            int tmp = realId; realId = stubId; stubId = tmp;
        }
        findViewById(stubId).setVisibility(android.view.View.GONE);
        findViewById(realId).setVisibility(android.view.View.VISIBLE);
    }

    public void listViewChanged() {
        // nothing by default
    }

    protected void textAddressEntered(String address) {
        // nothing, override in subclasses to get entered address
    }

    protected void enterTextAddress(String valueToOffer) {

        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setFocusable(true);

        theBuilder.setView(input);
        theBuilder.setTitle(R.string.callTargetText);

        if (valueToOffer != null) {
            input.setText(valueToOffer);
        }

        theBuilder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Whitespace is trimmed, so an input of "  abc " is delivered as "abc", and blank
                // input arrives as "".
                String address = input.getText().toString().trim();
                textAddressEntered(address);
            }
        });

        theBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        buildAlert(theBuilder);
        input.requestFocus();

    }
    public void showErrorAlert(int messageID, String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        // Unless detail display is enabled, only the text resource is shown and the code is
        // dropped.
        if (!AppSettings.isShowErrorDetails()) {
            errorCode = null;
        }
        // Id for "Failed" with code "E42" gives "Failed: E42"; id 0 with the same code gives ":
        // E42".
        builder.setMessage((messageID == 0 ? "" : getResources().getString(messageID)) + (errorCode == null ? "" : ": " + errorCode));
        builder.setPositiveButton(R.string.buttonClose, null);
        buildAlert(builder);
    }

    protected void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title == null ? getResources().getString(R.string.information) : title);
        builder.setIcon(null);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.buttonClose, null);
        buildAlert(builder);
    }

    // Active modal dialog instance or null. It is automatically closed and removed on next alert or onDestroy event.
    protected AlertDialog activeAlert = null;

    /**
     * Replaces any dialog shown through here with the new one.
     */
    private void buildAlert(AlertDialog.Builder builder) {
        if (activeAlert != null) {
            activeAlert.dismiss();
            activeAlert = null;
        }

        if (builder != null) activeAlert = builder.show();
    }

}
