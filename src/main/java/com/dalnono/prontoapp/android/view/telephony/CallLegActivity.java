package com.dalnono.prontoapp.android.view.telephony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Call;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.TimeUtils;
import com.dalnono.prontoapp.android.view.Alerts;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;
import com.dalnono.prontoapp.android.view.customcontrols.ActionItem;
import com.dalnono.prontoapp.android.view.customcontrols.ActionOverlay;
import com.dalnono.prontoapp.android.widgets.SlidingTab;

import java.util.List;

/**
 * Call management window (call leg)
 *
 */
public class CallLegActivity extends BaseActivity implements ActionOverlay.ActionResultListener, AdapterView.OnItemClickListener,
		SlidingTab.OnTriggerListener {

	private static final int ACTION_REDIRECT_VOICEMAIL = 1;
	private static final int ACTION_REDIRECT_CONTACTS = 2;
	private static final int ACTION_REDIRECT_TEXT = 3;

	private static final int REQUEST_CONTACT_FOR_ADD_PERSON = 222;
	private static final int REQUEST_CONTACT_FOR_REDIRECT = 223;

	public final static String conferenceCallID = "*";

	private static int nextJobID = 0;
	private int jobID;

	private Call theCall;

	private String theCallID;

	private boolean endedInited = false;
	private boolean timerUpdaterPosted = false;

	// this screen holds the proximity lock (from onStart with its call to onStop)
	private boolean proximityLocked = false;

	Handler uiHandler = null;

	boolean wasKeyGuarded = false;

	private boolean isTransferToGSM = false;

	/**
	 * Creates "outgoing call" request directly from any activity
	 * 
	 * @param address
	 *            target number
	 */
	public static void startNewCall(Context theContext, String address, boolean isNewTask) {

		// create new outgoing call request

		Call theCall = Call.startOutgoing(address, null);
		// No screen is opened when the outgoing call could not be created.
		if (theCall != null)
			theContext.startActivity(new Intent(theContext, CallLegActivity.class).addFlags(isNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0).putExtra(Core.Extra.callID, theCall.getCallLeg()));
	}

	private View screenLock;

	private CallLegsAdapter theAdapter;

	private void legLog(String msg) {
		DebugLog.info("CallLegActivity(" + jobID + ") " + msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theCallID = getIntent().getStringExtra(Core.Extra.callID);
		if (theCallID == null) {
			finish();
			return;
		}

		synchronized (Core.getService()) {
			// jobIDs are unique across all instances of this screen and start at 1. The shared
			// counter is only touched under the service lock.
			nextJobID++;
			jobID = nextJobID;
		}

		legLog("onCreate: callID=" + theCallID);

		// keep the screen on, show over the lock screen and ignore cheek presses while in call
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| android.view.WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.call_leg);

		setOnClickListeners(new int[] { R.id.callHangup, R.id.callDecline, R.id.callHoldResume, R.id.callSpeaker, R.id.callMute, R.id.callAccept, R.id.callHoldAndAccept,
				R.id.callEndAndAccept, R.id.callRedirect, R.id.callMerge, R.id.btn_call_togsm, R.id.callAddPerson, R.id.callKeyPadOrNew, R.id.callQuiet, R.id.callEndCallback,
				R.id.callEndCancel, R.id.callPeerInfo });

		// inflates proximity screen lock overlay
		screenLock = getLayoutInflater().inflate(R.layout.call_screen_lock, null);
		screenLock.setVisibility(View.GONE);
		// The lock overlay sits above the whole layout and starts hidden until a proximity
		// broadcast shows it.
		addContentView(screenLock, new ViewGroup.LayoutParams(getWindow().getAttributes()));

		uiHandler = new Handler();

		callTitleText = (TextView) findViewById(R.id.callTitleText);

		redirectOptionsSelector = new ActionOverlay(this);
		redirectOptionsSelector.setActionResultListener(this);

		ListView callLegList = (ListView) findViewById(R.id.callLegList);
		callAcceptOrDeclineSlider = (SlidingTab) findViewById(R.id.callAcceptOrDeclineSlider);

		callAcceptOrDeclineSlider.setOnTriggerListener(this);
		callLegList.setOnItemClickListener(this);
		theAdapter = new CallLegsAdapter(this);
		callLegList.setAdapter(theAdapter);

		registerForContextMenu(callLegList);

		subscribeToProntoEvent(Core.Broadcast.callEnded);
		subscribeToProntoEvent(Core.Broadcast.callStateChanged);
		subscribeToProntoEvent(Core.Broadcast.callIncoming);
		subscribeToProntoEvent(Core.Broadcast.callUIActivated);
		subscribeToProntoEvent(Core.Broadcast.proximityChanged);

		wasKeyGuarded = getIntent().getBooleanExtra("keyGuard", false);
	}

	@Override
	protected void onDestroy() {
		// without a call ID the screen was never built
		if (screenLock != null) {
			// The overlay is hidden and the pending duration timer on uiHandler is dropped.
			lockScreen(false);
			uiHandler.removeCallbacksAndMessages(null);
		}
		legLog("onDestroy: callID=" + theCallID);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		legLog("onNewIntent: callID=" + getIntent().getStringExtra(Core.Extra.callID));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// always load call request before UI activation
		if (loadCall()) {
			// The proximity lock is a shared counter. The flag makes sure onStop gives back
			// exactly the one count taken here, and none when loadCall failed.
			Core.changeProximityLock(1);
			proximityLocked = true;
		}

	}

	@Override
	protected void onStop() {
		if (proximityLocked) {
			Core.changeProximityLock(-1);
			proximityLocked = false;
		}

		// A screen launched over the keyguard relocks it each time it stops.
		if (wasKeyGuarded == true) {
			Core.relockKeyguard();
		}

		super.onStop();

		// This runs after the superclass stop. An ended call's screen is closed once it leaves the
		// foreground, so it never comes back showing a dead call.
		if (theCall != null && theCall.getState() == Call.State.ENDED && !isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (loadCall()) {
			// notify others about this activation
			Core.broadcastCallUIActivated(theCallID, jobID);

			updateCurrentCallInfo();
			updateOtherCallsInfo();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		// Handle button clicks. (one case per button id)
		switch (v.getId()) {
		case R.id.callHangup:
			if (theCall != null) {
				theCall.disconnect(null);
			} else {
				// On the conference screen there is no single call, so every attached call is
				// disconnected.
				Call.disconnectAllAttached();
			}
			break;

		case R.id.callEndCallback:
			callBack();
			break;

		case R.id.callDecline:
			rejectCall();
			break;

		case R.id.callEndCancel:
			finish();
			break;

		case R.id.callPeerInfo:

			break;

		case R.id.callSpeaker:
			Call.setAudioLoud(!Call.getAudioLoud());
			updateStatusButtons();
			break;

		case R.id.callHoldResume:
			if (theCall != null)
				theCall.holdResume(theCall.getState() == Call.State.ONHOLD);
			updateStatusButtons();
			break;

		case R.id.callQuiet:
			if (theCall != null) {
				// The state is read after the click has already toggled the checkbox.
				if (((CompoundButton) findViewById(R.id.callQuiet)).isChecked()) {
					Call.quietRinger(theCall);
				} else {
					Call.startRinger(theCall);
				}

			}
			break;

		case R.id.callMute:
			if (theCall != null)
				theCall.setMuted(!theCall.isMuted());
			updateStatusButtons();
			break;

		case R.id.callKeyPadOrNew:

			// The keypad is only for an active call. Otherwise the button opens the contacts tab
			// to start a new call.
			if (theCall != null && theCall.getState() == Call.State.ACTIVE) {
				startActivity(new Intent(this, SendDTMFActivity.class).putExtra(Core.Extra.callID, theCall.getCallLeg()));
			} else {
				startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.Extra.jumpTo, MainActivity.TAG.contacts));
			}

			break;

		// A plain accept also uses hold mode.
		case R.id.callAccept:
			acceptCall("hold");
			break;

		case R.id.callHoldAndAccept:
			acceptCall("hold");
			break;

		case R.id.callEndAndAccept:
			acceptCall("kill");
			break;

		case R.id.callRedirect:
			// Redirect is offered only for an incoming call.
			if (theCall != null && theCall.getState() == Call.State.INCOMING)
				doSelectRedirectionOption();
			break;

		case R.id.callMerge:
			mergeIncomingCall();
			break;

		case R.id.callAddPerson:
			// pick a contact to call and add to the current call
			startActivityForResult(new Intent(this, ContactsActivity.class).putExtra(Core.Extra.mode, "telnum"),
					REQUEST_CONTACT_FOR_ADD_PERSON);
			break;

		case R.id.btn_call_togsm:
			if (theCall != null) {
				transferCallToGsm();
			}
			break;
		}
	}

	boolean loadCall() {
		// proper provision of globals according to this activity type
		displayConference = conferenceCallID.equals(theCallID);

		// The conference has no Call object, so theCall stays null on a conference screen. Every
		// use of theCall must allow for that.
		if (displayConference) {
			theCall = null;
		} else {
			theCall = Call.getById(theCallID);

			if (theCall == null) {
				legLog("CallID=" + theCallID + " is not found, finishing");
				// An unknown callID closes the screen and returns false, so callers skip the UI
				// refresh.
				if (!isFinishing()) {
					finish();
				}

				return false;
			}
		}
		return true;
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {

		String theAction = intent.getAction();
		String callLeg = intent.getStringExtra(Core.Extra.callID);

		if (!isFinishing()) {
			// The lock state arrives as text, and anything but "true" (ignoring case), including a
			// missing extra, unlocks.
			if (theAction.equals(Core.Broadcast.proximityChanged)) {
				lockScreen(Boolean.parseBoolean(intent.getStringExtra(Core.Extra.mode)));
			} else if (theCallID.equals(callLeg)) {
				if (theAction.equals(Core.Broadcast.callUIActivated)) {
					// A broadcast without an ID reads as 0, and jobIDs start at 1, so such an
					// activation makes every screen for this call finish.
					int activatedJobID = (int) intent.getLongExtra(Core.Extra.ID, 0);

					if (activatedJobID != jobID) {
						legLog("CalLegActivity(" + activatedJobID + ") has been activated, finishing");
						finish();
					}
				} else if (theAction.equals(Core.Broadcast.callEnded) && Call.findOtherCall(theCall) != null) {
					if (isBaseResumed()) {
						startActivityForAnyCall(this);
					}

					finish();
				} else if (theCall != null && theCall.getState() == Call.State.MIXED) {
					legLog("Becoming the conference activity");

					theCallID = conferenceCallID;

					if (loadCall()) {
						updateCurrentCallInfo();
						updateOtherCallsInfo();
					}
				} else {
					updateCurrentCallInfo();
				}
			} else {
				// These are broadcasts about other calls. A conference screen with no active
				// conference hands over to any remaining call and closes.
				if (displayConference && !Call.isConferenceActive()) {
					startActivityForAnyCall(this);
					legLog("Conference has died, finishing");
					finish();
				} else {
					updateOtherCallsInfo();
				}
			}
		}
	}

	private void updateOtherCallsInfo() {
		theAdapter.updateAll(Call.listAllCallIds(theCallID, displayConference ? null : conferenceCallID));
	}

	static int getColorForCall(Activity ctx, Call xCall) {
		Call.State theState = xCall.getState();

		return ctx.getResources().getColor(
				theState == Call.State.INCOMING ? R.color.callIncoming : theState == Call.State.DIALING ? R.color.callDialing : theState == Call.State.ONHOLD ? R.color.callHold
						: R.color.callActive);
	}

	static int getIconIdForCallState(Call xCall) {
		Call.State theState = xCall.getState();
		return theState == Call.State.INCOMING ? R.drawable.call_icon_missed : theState == Call.State.DIALING ? R.drawable.call_icon_outgoing : theState == Call.State.ONHOLD
				? R.drawable.call_hold : theState == Call.State.MIXED ? (xCall.isConferenceMuted() ? R.drawable.call_mute : R.drawable.call_merge) : R.drawable.call_speaker;
	}

	/**
	 * Hidden views use GONE, so they take no layout space.
	 */
	private static int Vis(boolean x) {
		return x ? View.VISIBLE : View.GONE;
	}

	private boolean displayConference;
	private TextView callTitleText;

	protected void updateCurrentCallInfo() {
		boolean isOutgoing = false;
		boolean isIncoming = false;
		boolean isEnded = false;
		boolean isConnected = false;
		boolean isConference = false;
		// The peer block is hidden on the conference screen.
		findViewById(R.id.callPeerInfo).setVisibility(Vis(!displayConference));

		if (displayConference) {
			isConference = Call.isConferenceActive();
			postTimerUpdater();
		} else if (theCall != null) {
			ImageView peerImage = (ImageView) findViewById(R.id.callPeerInfoImage);
			((TextView) findViewById(R.id.callPeerInfoAddress)).setText(theCall.getPeerAddress());
			int callTypeResId = theCall.getPeerAddressTypeResId();
			((TextView) findViewById(R.id.callPeerInfoType)).setText(callTypeResId == 0 ? "" : getString(callTypeResId));
			((TextView) findViewById(R.id.callPeerInfoName)).setText(theCall.getPeerContact().getNonNullRealName());
			theCall.getPeerContact().loadPhoto(peerImage);

			isOutgoing = theCall.getState() == Call.State.DIALING;
			isIncoming = theCall.getState() == Call.State.INCOMING;
			isEnded = theCall.getState() == Call.State.ENDED;
			isConnected = theCall.getState() == Call.State.ACTIVE || theCall.getState() == Call.State.ONHOLD;
		}

		boolean canMerge = isIncoming && (Call.isConferenceActive() || Call.findActive() != null);

		// When the call arrived over the keyguard, a separate button set is shown for incoming
		// calls.
		findViewById(R.id.callIncomingControlSet).setVisibility(Vis(isIncoming && !wasKeyGuarded));
		findViewById(R.id.callIncomingButtonSet).setVisibility(Vis(isIncoming && !wasKeyGuarded));
		findViewById(R.id.callIncomingInLockScreenButtonSet).setVisibility(Vis(isIncoming && wasKeyGuarded));
		findViewById(R.id.callEndButtonSet).setVisibility(Vis(isEnded));

		// theCall is null on the conference screen.
		Call otherCall = Call.findOtherCall(theCall);

		findViewById(R.id.callControlSet1).setVisibility(Vis(isConnected | isOutgoing | isConference));
		findViewById(R.id.callControlSet2).setVisibility(Vis(isConnected | isOutgoing));

		findViewById(R.id.callHangup).setVisibility(Vis(!(isIncoming || isEnded)));

		if (isIncoming) {
			// With another call present, the user picks between holding and ending it. A plain
			// accept is offered only when this is the only call.
			findViewById(R.id.callHoldAndAccept).setVisibility(Vis(otherCall != null));
			findViewById(R.id.callEndAndAccept).setVisibility(Vis(otherCall != null));
			findViewById(R.id.callAccept).setVisibility(Vis(otherCall == null));

			((TextView) findViewById(R.id.callTitleText)).setText(getString(R.string.callTitleIncoming));
		} else if (isOutgoing) {
			((TextView) findViewById(R.id.callTitleText)).setText(getString(R.string.callTitleDialing));
		} else if (isConnected) {
			// timer for call duration
			postTimerUpdater();
		} else if (isEnded) {

			((TextView) findViewById(R.id.callTitleText)).setText(getString(R.string.callTitleEnded));

			initEndedCall();
		}

		findViewById(R.id.callMerge).setEnabled(canMerge);
		updateStatusButtons();
	}

	private void setCompoudIcon(int buttonId, int value) {
		Button theButton = ((Button) findViewById(buttonId));
		// A button missing from the current layout is skipped.
		if (theButton != null) {
			theButton.setCompoundDrawablesWithIntrinsicBounds(0, value, 0, 0);
		}
	}

	boolean isActiveCall() {
		return theCall != null && theCall.getState() == Call.State.ACTIVE;
	}

	protected void updateStatusButtons() {

		setCompoudIcon(R.id.callHoldResume, theCall != null && theCall.getState() == Call.State.ONHOLD ? R.drawable.call_hold_on : R.drawable.call_hold);
		setCompoudIcon(R.id.callSpeaker, Call.getAudioLoud() ? R.drawable.call_speaker_on : R.drawable.call_speaker);
		setCompoudIcon(R.id.callMute, theCall != null && theCall.isMuted() ? R.drawable.call_mute_on : R.drawable.call_mute);

		setCompoudIcon(R.id.callKeyPadOrNew, isActiveCall() ? R.drawable.call_keypad : R.drawable.call_newcall);

		((Button) findViewById(R.id.callKeyPadOrNew)).setText(isActiveCall() ? R.string.callKeypadButton : R.string.callNewCallButton);
	}

	@Override
	public void actionCancelled() {
	}

	@Override
	public void actionConfirmed(int code) {
		switch (code) {
		case ACTION_REDIRECT_VOICEMAIL:

			if (theCall != null) {
				theCall.redirect("#voicemail");
				finish();
			}

			break;

		case ACTION_REDIRECT_CONTACTS:

			startActivityForResult(new Intent(this, ContactsActivity.class).putExtra(Core.Extra.mode, "telnum"),
					REQUEST_CONTACT_FOR_REDIRECT);

			break;
		case ACTION_REDIRECT_TEXT:

			enterTextAddress(null);

			break;
		}
	}

	private void acceptCall(String acceptMode) {
		if (theCall != null) {
			theCall.acceptIncoming(acceptMode);
		}
	}

	private void rejectCall() {
		if (theCall != null) {
			theCall.rejectIncomingAndKill(603);
		}
	}

	private void transferCallToGsm() {
		// With no own number known, the user is asked for one. textAddressEntered stores it and
		// calls this method again.
		if (TextUtils.isEmpty(Core.getMyGSMNumber())) {
			enterTextAddress("own phone");

		} else {
			if (theCall != null) {
				theCall.transferToGSM();
			}

			Alerts.showLongToast(this, getString(R.string.transfer_to_gsm_info));
			finish();
		}
	}

	private void postTimerUpdater() {
		// At most one timer runnable is pending at a time. It reposts itself every 1000 ms only
		// while the call is active or on hold, or while this is the conference screen. Otherwise
		// the chain stops.
		if (!timerUpdaterPosted) {
			timerUpdaterPosted = true;
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					timerUpdaterPosted = false;
					if (theCall == null || theCall.getState() == Call.State.ACTIVE || theCall.getState() == Call.State.ONHOLD) {
						callTitleText.setText(getString(theCall == null ? R.string.callTitleConference : R.string.callTitleConnected, TimeUtils
								.getPrintableCallDuration(theCall == null ? Call.getConferenceTime() : theCall.getCallDurationTime())));
						postTimerUpdater();
					}
				}
			}, 1000);
		}
	}

	private void initEndedCall() {

		// The flag keeps repeated refreshes of an ended call from posting more than one delayed
		// finish.
		if (!endedInited && theCall != null) {

			endedInited = true;

			// A call closed actively shows no error code.
			String finalErrorCode = theCall.getActivelyClosed() ? null : theCall.getFilteredFinalErrorCode();

			if (finalErrorCode != null) {
				((TextView) findViewById(R.id.callEndErrorText)).setText(finalErrorCode);
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					legLog("CallEnd delayed started");
					finish();
				}
			}, finalErrorCode == null ? (theCall.getActivelyClosed() ? 2000 : 5000) : 10000);
		}
	}

	private void callBack() {
		if (theCall != null) {
			startNewCall(this, theCall.getPeerAddress(), false);
		}
	}

	private void lockScreen(boolean doLock) {
		DebugLog.info("screen lock set to " + doLock);
		screenLock.setVisibility(doLock ? View.VISIBLE : View.GONE);
	}

	// redirect call option selector
	private ActionOverlay redirectOptionsSelector;

	// middle-screen slider for accept / decline
	private SlidingTab callAcceptOrDeclineSlider;

	private void doSelectRedirectionOption() {
		redirectOptionsSelector.showAction(R.string.callRedirectActionTitle, true, new ActionItem(this, ACTION_REDIRECT_VOICEMAIL, R.string.callTargetVoicemail), new ActionItem(
				this,

				ACTION_REDIRECT_CONTACTS, R.string.callTargetContacts), new ActionItem(this, ACTION_REDIRECT_TEXT, R.string.callTargetText));
	}

	private void mergeIncomingCall() {
		if (theCall != null && theCall.getState() == Call.State.INCOMING) {
			if (Call.isConferenceActive())
				theCall.attachToConference(null);
			else {
				Call otherCall = Call.findActive();
				// Here the accept mode carries the active call's leg instead of "hold" or "kill".
				if (otherCall != null)
					theCall.acceptIncoming(otherCall.getCallLeg());
			}
		}
	}

	private void mergeOtherCall(Call targetCall) {
		if (targetCall != null) {
			if (Call.isConferenceActive()) {
				targetCall.attachToConference(null);
			} else {
				// Without a conference, another call is merged into this one only while this call
				// is connected.
				if (theCall != null && (theCall.getState() == Call.State.ACTIVE || theCall.getState() == Call.State.ONHOLD))
					targetCall.attachToConference(theCall.getCallLeg());
			}
		}
	}

	@Override
	protected void textAddressEntered(String address) {
		// This flag is set by enterTextAddress. Otherwise the entered text is a redirect target.
		if (isTransferToGSM) {

			if (TextUtils.isEmpty(address)) {
				showErrorAlert(R.string.transfer_to_gsm_fail, null);
			} else {
				AppSettings.setMyPseudoPSTNNumber(address);
				transferCallToGsm();
			}
		} else {
			if (theCall != null) {
				theCall.redirect(address);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// data is null when the contact picker was left without a result.
		String selectedPeer = data == null ? null : data.getStringExtra(Core.Extra.email);

		if (resultCode == RESULT_OK) {

			if (requestCode == REQUEST_CONTACT_FOR_REDIRECT) {
				if (selectedPeer != null) {
					// This request is only started from the redirect overlay, which is only shown
					// for an incoming theCall.
					theCall.redirect(selectedPeer);
				}
			} else if (requestCode == REQUEST_CONTACT_FOR_ADD_PERSON) {
				if (selectedPeer != null) {
					// The new call is linked to this call's leg, or to "" when this is the
					// conference screen.
					Call.startOutgoing(selectedPeer, theCall == null ? "" : theCall.getCallLeg());
				}
			}
		}
	}

	@Override
	public void onTrigger(View v, int whichHandle) {
		// the left handle accepts, the other one declines
		if (whichHandle == SlidingTab.LEFT_HANDLE) {
			acceptCall("hold");
		} else {
			rejectCall();
		}
		// The slider is reset so it can be used again if the screen stays open.
		callAcceptOrDeclineSlider.resetView();
	}

	// ----------- Adapter listing the calls including the conference call

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		String xCallId = theAdapter.getItem(position);
		Call xCall = null;

		if (!conferenceCallID.equals(xCallId)) {
			xCall = Call.getById(xCallId);
			if (xCall == null) {
				return;
			}
		}

		// Merged calls are not opened on their own. A held call is resumed before its screen
		// opens.
		if (!(xCall != null && xCall.getState() == Call.State.MIXED)) {
			if (xCall != null && xCall.getState() == Call.State.ONHOLD) {
				xCall.holdResume(true);
			}

			startActivity(new Intent(this, CallLegActivity.class).putExtra(Core.Extra.callID, xCallId));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		Call xCall = Call.getById(theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
		if (xCall != null) {
			if (xCall.getState() == Call.State.MIXED) {
				getMenuInflater().inflate(xCall.isConferenceMuted() ? R.menu.call_menu_unmute : R.menu.call_menu_mute, menu);
				getMenuInflater().inflate(R.menu.call_menu_mixed, menu);

			} else if (xCall.getState() == Call.State.ACTIVE || xCall.getState() == Call.State.ONHOLD) {
				getMenuInflater().inflate(R.menu.call_menu_active, menu);
			}

			getMenuInflater().inflate(R.menu.call_menu_hangup, menu);
			menu.setHeaderTitle(xCall.getDisplayName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		String xCallId = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		Call xCall = null;

		if (!conferenceCallID.equals(xCallId)) {
			xCall = Call.getById(xCallId);
			if (xCall == null) {
				DebugLog.err("onContextItemSelected: null", null);
				return false;
			}
		}

		DebugLog.info("onContextItemSelected:" + xCallId);

		switch (item.getItemId()) {

		case R.id.callMenuDisplay:

			if (!(xCall != null && xCall.getState() == Call.State.MIXED))
				startActivity(new Intent(this, CallLegActivity.class).putExtra(Core.Extra.callID, xCallId));

			return true;

		case R.id.callMenuHangup:

			// The conference entry has no Call, so hanging it up disconnects every attached call.
			if (xCall == null) {
				Call.disconnectAllAttached();
			} else {
				xCall.disconnect(null);
			}

			return true;

		case R.id.callMenuSplit:

			if (xCall != null)
				xCall.detachFromConference(true);

			return true;

		case R.id.callMenuMute:
			if (xCall != null) {
				xCall.setConferenceMuted(true);
			}
			return true;

		case R.id.callMenuUnMute:
			if (xCall != null)
				xCall.setConferenceMuted(false);
			return true;

		case R.id.callMenuTransfer:
			if (xCall != null && theCall != null) {
				theCall.transferCalls(xCall);
			}
			return true;

		case R.id.callMenuMerge:
			mergeOtherCall(xCall);
			return true;

		}

		return super.onContextItemSelected(item);
	}

	public static void startActivityForAnyCall(Activity ctx) {

		Call otherCall = Call.findOtherCall(null);

		if (otherCall != null) {

			// A merged call is shown through the conference screen.
			String s = otherCall.getState() == Call.State.MIXED ? conferenceCallID : otherCall.getCallLeg();

			DebugLog.info("starting activity for callID=" + s);

			ctx.startActivity(new Intent(ctx, CallLegActivity.class).putExtra(Core.Extra.callID, s));
		}
	}

	@Override
	protected void enterTextAddress(String currentValue) {
		super.enterTextAddress(null);

		// The argument only flags whether the prompt is for the own phone number; the prompt
		// itself always starts empty.
		isTransferToGSM = currentValue != null;

		if (isTransferToGSM) {
			activeAlert.setTitle(R.string.addYourPhonePrefs);
		}

	}

	public static class CallLegsAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater = null;

		// helper
		private BaseActivity theActivity;

		public CallLegsAdapter(BaseActivity context) {

			super(context, R.layout.call_leg_info_small);

			theActivity = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void updateAll(List<String> theList) {

			DebugLog.info("refreshing line list, size=" + theList.size());

			// Notifications are held back during the rebuild so the list redraws once at the end.
			// notifyDataSetChanged turns automatic notification back on.
			this.setNotifyOnChange(false);

			clear();

			for (String x : theList) {
				add(x);
			}

			theActivity.listViewChanged();

			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			View theView;

			// Recycled rows are reused instead of inflated.
			if (convertView != null) {
				theView = convertView;
			} else {
				theView = mInflater.inflate(R.layout.call_leg_info_small, null);
			}

			// This guards against the list asking for a row after the items shrank.
			if (position < getCount()) {

				String xCallId = getItem(position);

				DebugLog.info("line list element:" + xCallId);

				// "*" has no letter case, so this matches the same IDs as equals.
				if (conferenceCallID.equalsIgnoreCase(xCallId)) {
					((TextView) theView.findViewById(R.id.callOtherInfoText)).setText(R.string.callConferenceName);
					((ImageView) theView.findViewById(R.id.callOtherInfoState)).setImageResource(R.drawable.call_merge);

					CGPContact.loadGroupPhoto((ImageView) theView.findViewById(R.id.callOtherInfoImage));
				} else {

					Call xCall = Call.getById(xCallId);

					if (xCall != null) {

						((TextView) theView.findViewById(R.id.callOtherInfoText)).setText(xCall.getDisplayName());
						((ImageView) theView.findViewById(R.id.callOtherInfoState)).setImageResource(getIconIdForCallState(xCall));
						CGPContact.loadPhoto(xCall.getPeerContact(), (ImageView) theView.findViewById(R.id.callOtherInfoImage));
					}
				}
			}

			return theView;
		}

	}

}
