/*
 * Keeps a registry of telephone call legs and moves each one from INCOMING or DIALING through
 * ACTIVE, ONHOLD or MIXED to ENDED. Each move is tied to a media-plugin leg and to XML requests
 * sent over the session from Core.getWSession(). Server events reach the per-leg handlers that the
 * constructor registers. Request results come back through handler method names passed as strings.
 * Ended calls stay in the registry until removeDead drops them five seconds later. init must run
 * first because it creates the ringer, the tone players and the phone-state listener; initSession
 * then registers the handler for new incoming calls.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnono.media.Plugin;
import com.dalnono.media.PluginException;
import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.ContactsUtil;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.Ringer;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Each instance is one call leg; equality and hashing use only the leg id.
 */
public class Call implements Serializable {

	/**
	 * Every call not yet purged, keyed by leg id; the constructor inserts, while removeDead and
	 * cleanup remove.
	 */
	private static Map<String, Call> allCalls = Collections
			.synchronizedMap(new HashMap<String, Call>());
	/**
	 * Milliseconds after disconnectTime that an ended call stays reachable through the registry.
	 */
	private static final long DeadTimeout = 5000L;
	/**
	 * Leg ids in the order kill ended them, so the oldest ended call is always at the head.
	 */
	private static List<String> deadCalls = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * Milliseconds the looping disconnect tone plays before the scheduled task stops it.
	 */
	private static final int DeadAudioTime = 3000;

	/**
	 * Looping player for the disconnect tone, started by startDisconnectSound.
	 */
	static MediaPlayer disconnectSound;
	static MediaPlayer callWaitingSound;
	/**
	 * Pending task that stops the disconnect tone; read and replaced only while holding theTimer.
	 */
	static TimerTask disconnectCanceller;
	/**
	 * Calls cleanup first, so a second init drops every call from an earlier run. The players and
	 * encoded WAV strings are built once and reused, but the ringer is replaced on every init.
	 */
	public static void init() {
		cleanup();
		if (disconnectSound == null) {
			disconnectSound = MediaPlayer.create(Core.getService(), R.raw.disconnect);
			disconnectSound.setLooping(true);
		}		
		if (callWaitingSound == null) {
			callWaitingSound = MediaPlayer.create(Core.getService(), R.raw.callwaiting);
			callWaitingSound.setLooping(true);
		}
		nCallWaiting = 0;

		// Assets are encoded as single-line Base64 strings; the ringback string is what
		// onProvisioned passes to Plugin.playToLocal.
		if (callWaitingWAV == null) {
			callWaitingWAV = Base64
					.encodeToString(AppSettings.readBinaryFileFromAssets(
							"callwaiting16.wav", 512000), Base64.NO_WRAP);
		}

		if (ringbackWAV == null) {
			ringbackWAV = Base64.encodeToString(
					AppSettings.readBinaryFileFromAssets("ringback_ru.wav",
							512000), Base64.NO_WRAP);
		}

		if (disconnectWAV == null) {
			disconnectWAV = Base64.encodeToString(
					AppSettings.readBinaryFileFromAssets("disconnect.wav",
							512000), Base64.NO_WRAP);
		}

		theRinger = new Ringer(Core.getService());

		try {
			TelephonyManager theManager = (TelephonyManager) Core.getService()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// When the device's own phone goes off hook, the active call is put on hold and
			// presence is marked busy. Going idle clears busy unless the user is Offline. Other
			// states are ignored.
			theManager.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						if (!Presence.getUserPresence().equals(Presence.Offline)) {
							Presence.setPhoneBusy(false);
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Call x = findActive();
						if (x != null) {
							x.holdResume(false);
						}
						if (!Presence.getUserPresence().equals(Presence.Offline)) {
							Presence.setPhoneBusy(true);
						}
						break;
					default:
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
			DebugLog.info("Call Manager initialized");
		} catch (Exception err) {
			DebugLog.err("Call Manager failed to initialize", err);
		}

	}
	/**
	 * Registers the static onNewIncoming for every callIncoming message, with no callLeg filter.
	 * It needs an existing session; a failure is only logged.
	 */
	public static void initSession() {
		try {
			Core.getWSession().setAsyncProcessor(Call.class, "onNewIncoming",
					"callIncoming", null, null);
		} catch (Exception err) {
			DebugLog.err("Call Manager failed to initialize session", err);
		}
	}


	/**
	 * Works from the head of deadCalls. Entries whose call is already gone are dropped. Expired
	 * calls lose their media leg, have their handlers unregistered by passing a null method name,
	 * and leave the registry. The scan returns at the first call that ended less than DeadTimeout
	 * ago; because the list is in kill order, every later entry is younger. Example: a call killed
	 * at t=1000 is purged by the first scan at t>=6000.
	 */
	private static void removeDead() {
		while (!deadCalls.isEmpty()) {
			String callLeg = deadCalls.get(0);
			Call xCall = allCalls.get(callLeg);
			if (xCall == null) {
				deadCalls.remove(0);
				continue;
			}
			try {
				if (System.currentTimeMillis() >= xCall.disconnectTime
						+ DeadTimeout) {
					xCall.removeMediaLeg();
					for (String x : asyncMessages) {
						xCall.setAsyncProcessor(null, "call" + x);
					}
					xCall.log("removed", null, null);
					allCalls.remove(callLeg);
					deadCalls.remove(0);
				} else {
					return;
				}
			} catch (Exception err) {
				xCall.log("failed to remove zombie", err, null);
			}
		}
	}

	/**
	 * Returns the first ACTIVE call in hash-map order, or null. When several calls are ACTIVE,
	 * which one is returned is unspecified. The map lock is held while iterating.
	 */
	public static Call findActive() {
		synchronized (allCalls) {
			for (Call call : allCalls.values()) {
				if (call.getState() == State.ACTIVE) {
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first INCOMING call, or null if none.
	 */
	public static Call findIncoming() {
		for (Call call : allCalls.values()) {
			if (call.getState() == State.INCOMING) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Any other INCOMING call is returned at once. Otherwise the highest priority wins: ACTIVE 10,
	 * MIXED 8, ONHOLD 4, DIALING 2. ENDED scores 0, so it is never chosen, and ties keep the first
	 * call found. Example: with one ONHOLD call and one DIALING call besides thisCall, the ONHOLD
	 * call is returned.
	 */
	public static Call findOtherCall(Call thisCall) {
		Call foundCall = null;
		int pty = 0;
		for (Call call : allCalls.values()) {
			if (call != thisCall) {
				int myPty = 0;
				switch (call.getState()) {
				case INCOMING: // always return incomings
					return call;
				case ACTIVE:
					myPty = 10;
					break;
				case MIXED:
					myPty = 8;
					break;
				case ONHOLD:
					myPty = 4;
					break;
				case DIALING:
					myPty = 2;
					break;
				}
				if (myPty > pty) {
					pty = myPty;
					foundCall = call;
				}
			}
		}
		return foundCall;
	}

	/**
	 * Presence is busy exactly while some call is ACTIVE.
	 */
	private static void setPhonePresence() {
		Presence.setPhoneBusy(findActive() != null);
	}

	/**
	 * Purges expired calls first, so an id whose call ended more than DeadTimeout ago yields null.
	 */
	public static Call getById(String id) {
		removeDead();
		return (id == null) ? null : allCalls.get(id);
	}

	/**
	 * Excludes thisCallLeg and ENDED calls. The result order is: incoming calls, then the group id
	 * if any call is MIXED, then ACTIVE legs (and MIXED legs when no group id is given) in reverse
	 * encounter order, then ONHOLD and DIALING legs. Example: B ACTIVE, C ONHOLD, D INCOMING, E
	 * MIXED with group "g" gives [D, g, B, C].
	 */
	public static List<String> listAllCallIds(String thisCallLeg,
			String groupIdForMixed) {
		List<String> result = new ArrayList<String>();
		List<String> incoming = null;
		boolean hasMixed = false;
		for (Call xCall : allCalls.values()) {
			if (xCall.getCallLeg().equals(thisCallLeg)) {
				continue;
			}
			switch (xCall.getState()) {
			case INCOMING:
				if (incoming == null) {
					incoming = new ArrayList<String>();
				}
				incoming.add(xCall.getCallLeg());
				break;
			case MIXED:
				if (groupIdForMixed == null) {
					result.add(0, xCall.getCallLeg());
				} else {
					hasMixed = true;
				}
				break;
			case ACTIVE:
				result.add(0, xCall.getCallLeg());
				break;
			case ONHOLD:
			case DIALING:
				result.add(xCall.getCallLeg());
				break;
			}
		}
		if (hasMixed) {
			result.add(0, groupIdForMixed);
		}
		if (incoming != null) {
			result.addAll(0, incoming);
		}
		return result;
	}

	public static enum State {
		INCOMING, DIALING, ACTIVE, ONHOLD, MIXED, ENDED
	}

	public String getCallLeg() {
		return callLeg;
	}

	/**
	 * Used as the registry key, the plugin leg name and the callLeg attribute of every request.
	 */
	private final String callLeg;

	private State state;

	public State getState() {
		return state;
	}

	public void setState(State x) {
		state = x;
	}


	/**
	 * Ensures the plugin leg is created once and destroyed once.
	 */
	private boolean hasMediaLeg=false;

	private boolean muted = false;

	/**
	 * Leg id (possibly empty) to join into a conference after connecting or accepting. A non-null
	 * value also stops onConnected from holding the current active call.
	 */
	private String attachOnConnectOrAcceptX;
	private boolean conferenceMuted = false;

	/**
	 * Error code recorded by the first kill; later kills do not change it.
	 */
	private String finalErrorCode = null;

	private String dtmfSetSent = "";

	/**
	 * userAddress is used raw for the contact lookup, then replaced by ContactsUtil.getPeer. If no
	 * contact is found, a dummy is built from the real name. The per-leg handlers are registered
	 * before the call is published in allCalls. A duplicate leg id replaces the earlier entry in
	 * the map.
	 */
	public Call(String xCallLeg, boolean xIncoming, String userAddress, String xRealName) {
		callLeg = xCallLeg;
		incoming = xIncoming;
		state = xIncoming ? State.INCOMING : State.DIALING;
		peerAddress = userAddress;
		peerAddressType = null;
		peerContact= CGPContact.findContact(peerAddress);
		if (peerContact==null)
			peerContact= CGPContact.createDummy(userAddress, xRealName);
		else
			peerContact.updateContactUsage();
		peerAddress = ContactsUtil.getPeer(userAddress);
		peerAddressType =peerContact.getAddressType(peerAddress);

		for (String x : asyncMessages) {
			setAsyncProcessor("on" + x, "call" + x);
		}
		allCalls.put(callLeg, this);
	}

	/**
	 * Resets the outbound counter so "outleg" ids restart at 1. Media legs and players are not
	 * touched.
	 */
	public static void cleanup() {
		nOutboundCall = 0;
		allCalls.clear();
		deadCalls.clear();
		theRingerLeg = null;
	}

	private static String callWaitingWAV = null;
	private static String ringbackWAV = null;
	private static String disconnectWAV = null;

	private boolean incoming;

	/**
	 * Zero means not yet ended; kill sets it once, which makes a repeated kill do nothing.
	 */
	private long disconnectTime = 0;

	private static Ringer theRinger;

	/**
	 * Source of "outleg" ids; incremented under the session lock in startOutgoing.
	 */
	private static int nOutboundCall;

	/**
	 * Cleared when the matching leg is accepted or killed.
	 */
	private static String theRingerLeg;

	/**
	 * Each name X maps handler "onX" to message tag "callX"; removeDead uses the same list to
	 * unregister them.
	 */
	private static final String asyncMessages[] = { "Provisioned", "Connected",
			"Updated", "Disconnected", "OpCompleted", "OpFailed", "DTMF",
			"Info", "UpdateRequest" };

	/**
	 * Reset when an outgoing call connects, so its duration counts from the answer. For incoming
	 * calls it keeps the time the object was created.
	 */
	private long callStartTime = System.currentTimeMillis();

	/**
	 * Set when this side ended the call; kill then skips the disconnect tone unless a non-filtered
	 * error code exists.
	 */
	private boolean activelyClosed=false;
	
	private String remoteSdp;

	private CGPContact peerContact;

	private String peerAddress;

	private String peerAddressType;

	public long getCallStartTime() {
		return callStartTime;
	}

	public void setCallStartTime(long x) {
		callStartTime = x;
	}
	public long getCallDurationTime() {
		return System.currentTimeMillis() - callStartTime;
	}

	public void resetCallDuration() {
		callStartTime = System.currentTimeMillis();
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean getActivelyClosed(){
		return activelyClosed;
	}
	
	public String getPeerAddress(){
		return peerAddress;
	}
	
	public CGPContact getPeerContact(){
		return peerContact;
	}
	
	public String getPeerAddressType(){
		return peerAddressType;
	}
	/**
	 * Returns 0 when the type is null or not one of the five known values.
	 */
	public int getPeerAddressTypeResId(){
		int resId=0;
		if (this.peerAddressType!=null){
			if (peerAddressType.equals("WORK")){
				resId=R.string.addressTypeWork;
			}else if (peerAddressType.equals("HOME")){
				resId=R.string.addressTypeHome;
			}else if (peerAddressType.equals("CELL")){
				resId=R.string.addressTypeCell;
			}else if (peerAddressType.equals("FAX")){
				resId=R.string.addressTypeFax;
			}else if (peerAddressType.equals("AGENT")){
				resId=R.string.addressTypeAgent;
			}
		}
		return resId;
	}
	public String getRemoteSdp() {
		return remoteSdp;
	}

	public void setRemoteSdp(String x) {
		remoteSdp = x;
	}

	public String getFinalErrorCode() {
		return finalErrorCode;
	}

	/**
	 * Treats "task stopped" and "bridge closed" like no error and returns null for them.
	 */
	public String getFilteredFinalErrorCode() {
		return (finalErrorCode == null) ||
				finalErrorCode.equals("task stopped") ||
				finalErrorCode.equals("bridge closed") ? null : finalErrorCode;		
	}

	public String getDTMFSetSent() {
		return dtmfSetSent;
	}

	public void setDTMFSetSent(String x) {
		dtmfSetSent = x;
	}

	@Override
	public boolean equals(Object x) {
		return (this == x)
				|| ((x != null) && (getClass() == x.getClass()) && callLeg
						.equals(((Call) x).callLeg));
	}	

	@Override
	public int hashCode() {
		return callLeg.hashCode();
	}

	@Override
	public String toString() {
		return "callLeg(" + callLeg + ")[" + getPeerAddress()
				+ ", status=" + state.name() + "]";
	}

	/**
	 * Restarted when an attach leaves at most two MIXED legs.
	 */
	private static long conferenceStartTime = System.currentTimeMillis();

	/**
	 * Shared timer; the same object also serves as the lock for the disconnect-tone state.
	 */
	static Timer theTimer=new Timer();
	/**
	 * ENDED sends the call-ended broadcast; every other state sends state-changed. Paths that
	 * assign state directly send no broadcast.
	 */
	private void changeState(State newState) {
		state = newState;
		if (state == State.ENDED) {
			Core.broadcastCallEnded(callLeg);
		} else {
			Core.broadcastCallStateChanged(callLeg);
		}
	}

	/**
	 * The order matters. detachFromConference runs while the state may still be MIXED, because it
	 * acts only on MIXED. checkRinger runs after the switch to ENDED, so this call no longer
	 * counts as incoming. callKill is sent with no completion handler.
	 */
	private void kill(String xErrorCode) {
		if (disconnectTime == 0) {
			finalErrorCode = xErrorCode;
			log("ended" + ((finalErrorCode == null) ? "" : ". resultCode=" + finalErrorCode), null, null);
			disconnectTime = System.currentTimeMillis();
			detachFromConference(false);
			deadCalls.add(callLeg);
			changeState(State.ENDED);
			if (callLeg.equals(theRingerLeg)) {
				theRingerLeg = null;
			}
			checkRinger();
			removeMediaLeg();
			// The tone plays when the remote side ended the call, or when the call ended with a
			// non-filtered error.
			if (!getActivelyClosed() || getFilteredFinalErrorCode()!=null) {
				startDisconnectSound();
			}
			startCallOperation(Core.getWSession().createXMLNode("callKill"),
					null, null, true);
			CallHistory.readMore();
			setPhonePresence();
		}
	}

	/**
	 * Falls back to the peer address when the contact has no real name or is null.
	 */
	public String getDisplayName() {
		String s=peerContact==null?null:peerContact.getRealName();
		return (TextUtils.isEmpty(s))? peerAddress: s;
	}

	/**
	 * A null methodName unregisters the handler; the session matches messages on this leg's
	 * callLeg attribute.
	 */
	private void setAsyncProcessor(String methodName, String asyncMessageTag) {
		try {
			Core.getWSession().setAsyncProcessor(this, methodName,
					asyncMessageTag, "callLeg", callLeg);
		} catch (Exception err) {
			log("<" + asyncMessageTag + "> processor failed to register", err, null);
			Core.broadcastError(R.string.serverOpFailed, err);
		}
	}

	/**
	 * Stamps the leg id on the request. onCompletion names a method on this object that takes
	 * (errorCode, request). Exceptions thrown while sending are logged and broadcast here.
	 */
	private void startCallOperation(Element xmlRequest, String onData,
			String onCompletion, boolean sendImmediately) {
		xmlRequest.setAttribute("callLeg", callLeg);
		try {
			Core.getWSession().sendRequest(xmlRequest, this //
					, onData, onCompletion//
					, sendImmediately);
		} catch (Throwable err) {
			log("<" + xmlRequest.getTagName() + "> failed to start", err, null);
			Core.broadcastError(R.string.callOpFailed, err);
		}
	}

	/**
	 * Without an explicit code, the exception message becomes the code; any non-null code logs at
	 * error level.
	 */
	private void log(String msg, Throwable err, String errorCode) {
		String s = "callLeg(" + callLeg + ") " + msg;
		if ((errorCode == null) && (err != null)) {
			errorCode = err.getMessage();
		}
		if (errorCode != null) {
			s += ". ErrorCode=" + errorCode;
		}
		if (errorCode != null) {
			DebugLog.err(s, err);
		} else
			DebugLog.info(s);
	}

	public void callOperationCompleted(String errorCode, Element xmlRequest) {
		log("<" + xmlRequest.getTagName() + "> completed", null, errorCode);
		if (errorCode != null) {
			Core.broadcastError(R.string.callOpFailed, errorCode);
		}
	}

	/**
	 * Used for reject, redirect and transfer. The call is killed with a null code even when the
	 * request failed, and the error is still broadcast first.
	 */
	public void callOperationCompletedKill(String errorCode,
			Element xmlRequest) {
		log("<" + xmlRequest.getTagName() + "> completed  + kill", null,
				errorCode);
		callOperationCompleted(errorCode, xmlRequest);
		kill(null);
	}

	/**
	 * Safe to call repeatedly; the plugin leg is created at most once until removeMediaLeg runs.
	 */
	private void createMediaLeg() throws PluginException {
		if (!hasMediaLeg) {
			Plugin.createLeg(callLeg, "", "");
			hasMediaLeg = true;
			log("media leg created", null, null);
		}
	}
	/**
	 * The flag is cleared only when destroy succeeds, so a failed destroy is attempted again on a
	 * later call.
	 */
	private void removeMediaLeg() {
		if (hasMediaLeg) {
			try {
				Plugin.destroyLeg(callLeg);
				hasMediaLeg = false;
				log("media leg removed", null, null);
			} catch (Exception err) {
				log("failed to remove media leg", err, null);
			}
		}
	}

	/**
	 * Marks the closure as local; the disconnect tone still plays if xErrorCode is non-null and
	 * not filtered.
	 */
	public void disconnect(String xErrorCode) {
		activelyClosed=true;
		kill(xErrorCode);
	}

	/**
	 * Acts only on INCOMING calls and sends reason as signalCode; the call is killed when the
	 * reply arrives.
	 */
	public void rejectIncomingAndKill(int reason) {
		if (state == State.INCOMING) {
			log("rejecting", null, null);
			activelyClosed=true;
			Element xmlRequest = Core.getWSession().createXMLNode("callReject");
			xmlRequest.setAttribute("signalCode", "" + reason);
			startCallOperation(xmlRequest, null, "callOperationCompletedKill",
					true);
		}
	}

	/**
	 * Adds one To element per recipient; the call is killed when the reply arrives.
	 */
	public void redirect(String... recipients) {
		if (state == State.INCOMING) {
			log("redirecting", null, null);
			activelyClosed=true;
			Element xmlRequest = Core.getWSession().createXMLNode("callRedirect");
			for (String rcpt : recipients) {
				Element subXML = Core.getWSession().createXMLNode("To");
				XMLUtils.setTextContent(subXML, rcpt);
				xmlRequest.appendChild(subXML);
			}
			startCallOperation(xmlRequest, null, "callOperationCompletedKill",
					true);
		}
	}

	/**
	 * killIt ends the current ACTIVE call; otherwise it is put on hold. It does nothing when no
	 * call is ACTIVE.
	 */
	private void deactivateActive(boolean killIt) {
		Call xActive = findActive();
		if (xActive != null)
			if (killIt) {
				xActive.kill(null);
			} else {
				xActive.holdResume(false);
			}
	}

	/**
	 * A mode of "kill" ends the current active call and "hold" holds it. Any other value is kept
	 * as the conference target, and the active call is left alone. Steps: create the media leg,
	 * apply the stored offer SDP, stop local playback, activate, then send the local SDP answer.
	 * The state stays INCOMING until acceptCompleted.
	 */
	public void acceptIncoming(String theMode) {
		if (state == State.INCOMING) {
			if (theMode.equals("kill")) {
				deactivateActive(true);
			} else if (theMode.equals("hold")) {
				deactivateActive(false);
			} else {
				attachOnConnectOrAcceptX = theMode;
			}
			try {
				log("accepting", null, null);
				createMediaLeg();
				Plugin.setRemoteSDP(callLeg, getRemoteSdp(),
						Plugin.SdpFormat_Xml);
				Plugin.playToLocal(callLeg, "", 0);
				if (callLeg.equals(theRingerLeg)) {
					theRingerLeg = null;
				}
				Plugin.activate(callLeg);
				Element xmlRequest = Core.createXIMSSXML("callAccept");
				XMLUtils
						.setTextContentAsNode(
								xmlRequest,
								Plugin.getLocalSDP(callLeg, Plugin.SdpFormat_Xml));
				startCallOperation(xmlRequest, null, "acceptCompleted", true);
			} catch (Throwable err) {
				log("failed to prepare to accept a call", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
	}

	/**
	 * On success the call becomes ACTIVE, the ringer stops if nothing else rings, and a pending
	 * conference join runs. On failure the call is killed with the error code.
	 */
	public void acceptCompleted(String errorCode, Element xmlRequest) {
		if (errorCode == null) {
			log("accepted", null, null);
			changeState(State.ACTIVE);
			checkRinger();
			if (attachOnConnectOrAcceptX != null) {
				attachToConference(attachOnConnectOrAcceptX);
			}
			setPhonePresence();
		} else {
			log("failed to accept", null, errorCode);
			Core.broadcastError(R.string.acceptFailed, errorCode);			
			kill(errorCode);
		}
	}

	/**
	 * The signalling path sends the code as decimal text. In-band, 10 becomes "*", 11 becomes "#"
	 * and any other code its decimal digits, so 5 sends "5".
	 */
	public void sendDTMF(boolean useSignallingChannel, int theCode) {
		log("sending DTMF #" + theCode, null, null);
		if (useSignallingChannel) {
			Element xmlRequest = Core.getWSession().createXMLNode("callSendDTMF");
			XMLUtils.setTextContent(xmlRequest, "" + theCode); //$NON-NLS-1$
			startCallOperation(xmlRequest, null, "callOperationCompleted", true);
		} else {
			try {
				Plugin.sendDTMF(callLeg, theCode == 10 ? "*" : theCode == 11 ? "#" : "" + theCode);
			} catch (PluginException err) {
				log("failed to send DTMF(" + theCode + ") via Plugin.", err,
						null);
				Core.broadcastError(R.string.dtmfSendFailed, err);
			}
		}
	}

	/**
	 * Ignores calls that are not INCOMING; the ringer is told whether another call is currently
	 * ACTIVE.
	 */
	public static void startRinger(Call incomingCall) {
		if (incomingCall.getState() == State.INCOMING) {
			removeDead();
			theRinger.startRing(findActive() != null);
		}
	}

	/**
	 * The argument is not used; the ringer stops unconditionally.
	 */
	public static void quietRinger(Call incomingCall) {
		theRinger.stopRing();
	}

	/**
	 * Keeps the ringer going while any call is still INCOMING.
	 */
	private static void checkRinger() {
		if (findIncoming() == null) {
			theRinger.stopRing();
		}
	}

	/**
	 * Only a DIALING call starts ringback; the element is returned unchanged, like every handler
	 * here.
	 */
	public Object onProvisioned(Element xmlData) {
		log("provisioned", null, null);
		if (state == State.DIALING) {
			try {
				Plugin.playToLocal(callLeg, ringbackWAV, 600*1000);
			} catch (Throwable err) {
				log("failed to start playing ringbacks", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
		return xmlData;
	}

	/**
	 * Only DIALING calls react. The answer SDP is applied after ringback stops, and the duration
	 * restarts. Without a conference target, the existing active call is held so at most one call
	 * is ACTIVE. Any failure kills the call with the exception message.
	 */
	public Object onConnected(Element xmlData) {
		if (state == State.DIALING) {
			try {
				setRemoteSdp(XMLUtils
						.getStringFromNode(XMLUtils.getElementByTag(xmlData,
								"sdp"), false));
				Plugin.playToLocal(callLeg, "", 0);
				Plugin.setRemoteSDP(callLeg, getRemoteSdp(),
						Plugin.SdpFormat_Xml);
				resetCallDuration();
				if (attachOnConnectOrAcceptX == null) {
					deactivateActive(false);
				}
				Plugin.activate(callLeg);
				log("connected", null, null);
				changeState(State.ACTIVE);
				setPhonePresence();
				if (attachOnConnectOrAcceptX != null) {
					attachToConference(attachOnConnectOrAcceptX);
				}
			} catch (Throwable err) {
				log("failed to activate connected", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
				kill(err.getMessage());
			}
		}
		return xmlData;
	}

	/**
	 * Ignored after ENDED. errorText and a non-zero signalCode combine into the code, so
	 * signalCode "7" with errorText "x" gives "[7] x". A signalCode without errorText leaves the
	 * code null.
	 */
	public Object onDisconnected(Element xmlData) {
		if (state != State.ENDED) {
			String errorCode;
			if (xmlData.hasAttribute("errorText")){
				errorCode=xmlData.getAttribute("errorText");
			}else{
				errorCode=null;
			}
			int intErrorCode;
			if (xmlData.hasAttribute("signalCode")){
				intErrorCode=Integer.parseInt(xmlData.getAttribute("signalCode"));
			}else{
				intErrorCode=0;
			}
			if (errorCode!=null && intErrorCode!=0)
				errorCode="["+intErrorCode+"] "+errorCode;
			log("disconnected" + (errorCode != null ? ". resultCode=" + errorCode : ""), null,
					null);
			kill(errorCode);
		}
		return xmlData;
	}

	/**
	 * Applies a new remote SDP when the event carries an sdp element; no reply is sent.
	 */
	public Object onUpdated(Element xmlData) {
		if (state != State.ENDED) {
			Element newSDP = XMLUtils.getElementByTag(xmlData, "sdp");
			if (newSDP != null) {
				try {
					String textSDP = XMLUtils.getStringFromNode(newSDP, false);
					Plugin.setRemoteSDP(callLeg, textSDP,
							Plugin.SdpFormat_Xml);
					setRemoteSdp(textSDP);
					log("media updated", null, null);
				} catch (Throwable err) {
					log("failed to update media", err, null);
					Core.broadcastError(R.string.callOpFailed, err);
				}
			}
		}
		return xmlData;
	}

	/**
	 * Only when an sdp element is present does it answer: callUpdateAccept after the SDP is
	 * applied, callUpdateReject when applying it throws.
	 */
	public Object onUpdateRequest(Element xmlData) {
		if (state != State.ENDED) {
			Element newSDP = XMLUtils.getElementByTag(xmlData, "sdp");
			if (newSDP != null) {
				try {
					String textSDP = XMLUtils.getStringFromNode(newSDP, false);
					Plugin.setRemoteSDP(callLeg, textSDP,
							Plugin.SdpFormat_Xml);
					setRemoteSdp(textSDP);
					sendUpdateResponse("callUpdateAccept");
					log("media updated", null, null);
				} catch (Throwable err) {
					log("failed to update media", err, null);
					Core.broadcastError(R.string.callOpFailed, err);
					sendUpdateResponse("callUpdateReject");
				}
			}
		}
		return xmlData;
	}

	/**
	 * Sent with no callback object, so no completion handler runs.
	 */
	private void sendUpdateResponse(String nodeName){
		try {
			final Element xmlRequest = Core.getWSession().createXMLNode(nodeName);
			xmlRequest.setAttribute("callLeg", callLeg);
			Core.getWSession().sendRequest(xmlRequest, null, null, null, true);
		} catch(Exception err) {
			DebugLog.err("failed " + nodeName, err);
		}
	}

	public Object onOpCompleted(Element xmlData) {
		if (state != State.ENDED) {
			log("operation completed", null, null);
		}
		return xmlData;
	}

	public Object onOpFailed(Element xmlData) {
		if (state != State.ENDED) {
			log("operation failed", null, xmlData.getAttribute("errorText"));
		}
		return xmlData;
	}

	public Object onDTMF(Element xmlData) {
		if (state != State.ENDED) {
			log("DTMF received", null, null);
		}
		return xmlData;
	}

	public Object onInfo(Element xmlData) {
		if (state != State.ENDED) {
			log("INFO received", null, null);
		}
		return xmlData;
	}

	/**
	 * Cached speaker state shared by all calls; updated only after the plugin call succeeds.
	 */
	private static boolean loudSpeakerOn = false;

	public static void setAudioLoud(boolean newLoud) {
		setAudioLoud(newLoud, true);
	}

	/**
	 * needCheck=false reapplies the device even when the cache already matches.
	 */
	public static void setAudioLoud(boolean newLoud, boolean needCheck) {
		if (!needCheck || (loudSpeakerOn != newLoud)) {
			try {
				Plugin.setAudioDevices(null,
						newLoud ? "LoudSpeaker" : "Speaker");
				loudSpeakerOn = newLoud;
				DebugLog.info("switched audio loud to " + newLoud);
			} catch (Throwable err) {
				DebugLog.err("failed to switch audio out", err);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
	}

	public static boolean getAudioLoud() {
		return loudSpeakerOn;
	}

	/**
	 * Muting deactivates the plugin leg and unmuting reactivates it; the flag changes only on
	 * success.
	 */
	public void setMuted(boolean newMute) {
		if (muted != newMute) {
			try {
				if (newMute) {
					Plugin.deactivate(callLeg);
				} else {
					Plugin.activate(callLeg);
				}
				muted = newMute;
				log(muted ? "muted" : "unmuted", null, null);
				Core.broadcastCallStateChanged(callLeg);
			} catch (Exception err) {
				log("failed to mute/unmute", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Acts only in MIXED and only on a real change; it mutes the leg's audio through the mixer
	 * side.
	 */
	public void setConferenceMuted(boolean newMute) {
		if ((state == State.MIXED) && (conferenceMuted != newMute)) {
			try {
				Plugin.setMuteRemote(callLeg, newMute);
				conferenceMuted = newMute;
				log("mixing " + (conferenceMuted ? "muted" : "unmuted"), null, null);
				Core.broadcastCallStateChanged(callLeg);
			} catch (Exception err) {
				log("failed to mute/unmute mixer", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
	}

	public boolean isConferenceMuted() {
		return conferenceMuted;
	}

	/**
	 * The plugin hold is set first so the local SDP sent in callUpdate reflects the new direction.
	 * doAttach passes doChangeState=false because it sets MIXED itself.
	 */
	private void holdResumeInternal(boolean newActive, boolean doChangeState) {
		try {
			Plugin.setHold(callLeg, !newActive);
			if (doChangeState) {
				changeState(newActive ? State.ACTIVE : State.ONHOLD);
			}
			final Element xmlRequest = Core.createXIMSSXML("callUpdate");
			XMLUtils.setTextContentAsNode(xmlRequest, Plugin.getLocalSDP(
					callLeg, Plugin.SdpFormat_Xml));
			startCallOperation(xmlRequest, null, "callOperationCompleted", true);
			log((newActive ? "resume" : "hold") + " started", null, null);
		} catch (Throwable err) {
			log("failed to put on hold/resume", err, null);
			Core.broadcastError(R.string.callOpFailed, err);
		}
	}

	/**
	 * Acts only when ACTIVE or ONHOLD and the request differs from the current state. Resuming
	 * first holds any other ACTIVE call.
	 */
	public void holdResume(boolean newActive) {
		if (((state == State.ONHOLD) || (state == State.ACTIVE))
				&& (newActive != (state == State.ACTIVE))) {
			if (newActive) {
				deactivateActive(false);
			}
			holdResumeInternal(newActive, true);
		}
	}

	/**
	 * Without a known own number, only an error is broadcast. Otherwise the call is held,
	 * transferred to that number, and killed when the reply arrives.
	 */
	public void transferToGSM() {
		if ((state == State.ONHOLD) || (state == State.ACTIVE)) {
			String myPstnNumber =Core.getMyGSMNumber();
			log(String.format("transferToGSM tel:%s %s",myPstnNumber, state),
					null, null);
			if (TextUtils.isEmpty(myPstnNumber)){
				Core.broadcastError(R.string.transfer_to_gsm_fail, "unknown PSTN number");
			}else{
				holdResume(false);
				Element xmlRequest = Core.getWSession().createXMLNode("callTransfer");
				xmlRequest.setAttribute("peer", myPstnNumber);
				startCallOperation(xmlRequest, null, "callOperationCompletedKill", true);
			}
		}
	}

	/**
	 * Constructing the call registers it and its handlers. The loudspeaker is reset only when no
	 * other call exists. The offer SDP is stored for acceptIncoming before ringing, provisioning
	 * and showing the incoming screen.
	 */
	public static Element onNewIncoming(Element xmlData) {
		final String callLeg = xmlData.getAttribute("callLeg");
		Call theCall = new Call(callLeg, true, xmlData.getAttribute("peer"), xmlData.getAttribute("peerName"));
		if (findOtherCall(theCall) == null) {
			setAudioLoud(false);
		}
		theCall.log("incoming call from " + theCall.getPeerAddress(), null, null);
		theCall.setRemoteSdp(XMLUtils
				.getStringFromNode(XMLUtils.getElementByTag(xmlData, "sdp"),
						false));
		startRinger(theCall);
		theCall.startCallOperation(Core.getWSession().createXMLNode("callProvision"), null,
				"callOperationCompleted", true);
		Core.startIncomingActivity(callLeg);
		return xmlData;
	}

	/**
	 * Returns null without a server connection or when the media plugin reported an error. Ids
	 * count up per process, so the third outgoing call since cleanup is "outleg3". A plugin
	 * failure goes through startCompleted, which kills the call, yet the call is still returned.
	 */
	public static Call startOutgoing(final String peerAddress, final String attachToConference) {
		if (!Core.isConnectedToServer()) {
			Core.broadcastError(R.string.callOpFailed, "No connection to server");
			return null;
		}

		if (Core.getMediaPluginError()!=null) {
			Core.broadcastError(R.string.callOpFailed, Core.getMediaPluginError());
			return null;
		}

		int jobID;
		synchronized (Core.getWSession()) {
			jobID = nOutboundCall + 1;
			nOutboundCall = jobID;

		}
		final Call theCall = new Call("outleg" + jobID, false, peerAddress, "");
		theCall.attachOnConnectOrAcceptX = attachToConference;
		removeDead();
		Call otherCall = findOtherCall(theCall);
		if (otherCall == null) {
			setAudioLoud(false);
		}
		final Element xmlRequest = Core.getWSession().createXMLNode("callStart");
		{
			try {
				theCall.log("dialing " + theCall.getPeerAddress(), null, null);
				Core.setAECMMode();
				theCall.createMediaLeg();
				xmlRequest.setAttribute("peer", theCall.getPeerAddress());
				XMLUtils
						.setTextContentAsNode(
								xmlRequest,
								Plugin.getLocalSDP(theCall.getCallLeg(), Plugin.SdpFormat_Xml));
				theCall.startCallOperation(xmlRequest, null,
						"startCompleted", true);
			} catch (PluginException err) {
				theCall.log("failed to start dialing", err, null);
				theCall.startCompleted(err.getMessage(), xmlRequest);
			}
		}
		// With another call present and the speaker on, the loud setting is reapplied with the
		// cache check skipped after the new leg exists.
		if ((otherCall != null) && loudSpeakerOn) {
			setAudioLoud(true, false);
		}
		return theCall;
	}

	/**
	 * On success it only broadcasts; the state stays DIALING until onConnected.
	 */
	public void startCompleted(String errorCode, Element xmlRequest) {
		if (errorCode != null) {
			log("failed to start outgoing", null, errorCode);
			Core.broadcastError(R.string.callOpFailed, errorCode);
			kill(errorCode);
		} else {
			Core.broadcastCallStateChanged(getCallLeg());
		}
	}

	/**
	 * Acts only on MIXED. Remote mute is cleared before detaching. Without putOnHold the state is
	 * set to ACTIVE directly, with no broadcast.
	 */
	public void detachFromConference(boolean putOnHold) {
		if (state == State.MIXED) {
				try {
					if (conferenceMuted) {
						Plugin.setMuteRemote(callLeg, false);
						conferenceMuted = false;
					}
					Plugin.detachFromMixer(callLeg);
					log("detached from mixer", null, null);
					if (putOnHold) {
						holdResumeInternal(false, true);
					} else {
						state = State.ACTIVE;
					}
					//reactivate the lonely mixer
					Call singleMixerLeft = null;
					// Finds a MIXED leg only when exactly one remains. A second match resets the
					// candidate and stops the loop, so that leg is not left alone in the mixer.
					for (Call xCall : allCalls.values()) {
						if (xCall.state!=State.MIXED)
							continue;
						if (singleMixerLeft!=null){
							singleMixerLeft = null;
							break;
						}
						singleMixerLeft = xCall;
					}
					if (singleMixerLeft!=null){
						Plugin.detachFromMixer(singleMixerLeft.callLeg);
						singleMixerLeft.log("detached from mixer", null, null);
						singleMixerLeft.changeState(Call.State.ACTIVE);
					}
					
				} catch (Throwable err) {
					log("failed to remove from conference", err, null);
				}
		}
	}

	/**
	 * An ONHOLD leg is resumed without a state change so the only broadcast is the one for MIXED.
	 */
	private void doAttach() throws PluginException {
			if (getState() == State.ONHOLD) {
				holdResumeInternal(true, false);
			}
			Plugin.attachToMixer(callLeg);
			log("attached to mixer", null, null);
			conferenceMuted = false;
			changeState(State.MIXED);
	}

	/**
	 * This call must be ACTIVE or ONHOLD. An empty id attaches only this call, and an unknown id
	 * aborts. A target that is already MIXED is not attached again, so this call joins its
	 * conference. Example: A ACTIVE and B ONHOLD, attach(B) makes both MIXED; the count is 2, so
	 * the conference clock restarts. Adding C later gives 3 and keeps the clock.
	 */
	public void attachToConference(String otherLegId) {
		if ((getState() == State.ACTIVE) || (getState() == State.ONHOLD)) {
			Call otherCall = null;
			if (!TextUtils.isEmpty(otherLegId)) {
				otherCall = getById(otherLegId);
				if (otherCall == null) {
					return;
				}
				if (otherCall.getState() == State.MIXED) {
					otherCall = null;
				}
			}
			try {
				doAttach();
				if ((otherCall != null)
						&& ((otherCall.getState() == State.ACTIVE) || (otherCall
								.getState() == State.ONHOLD))) {
					otherCall.doAttach();
				}
				int attached =0;
				for (Call xCall : allCalls.values()) {
					if (xCall.state == State.MIXED) attached++;
				}
				if (attached<=2) {
					conferenceStartTime=System.currentTimeMillis();
				}					
			} catch (Throwable err) {
				log("failed to attach to mixer", err, null);
				Core.broadcastError(R.string.callOpFailed, err);
			}
		}
	}

	/**
	 * Each MIXED leg is detached and set ACTIVE before disconnect. kill's detachFromConference
	 * then skips it and does not detach it a second time.
	 */
	public static void disconnectAllAttached() {
			for (Call xCall : allCalls.values()) {
				if (xCall.state == State.MIXED) {
					try {
						Plugin.detachFromMixer(xCall.callLeg);
						xCall.state = State.ACTIVE;
						xCall.disconnect(null);
					} catch (Throwable err) {
						xCall.log("failed to detach from mixer on hangup", err,
								null);
						Core.broadcastError(R.string.callOpFailed, err);
					}
				}
			}
	}

	public static boolean isConferenceActive() {
			for (Call xCall : allCalls.values()) {
				if (xCall.getState() == State.MIXED) {
					return true;
				}
			}
		return false;
	}

	public static long getConferenceTime() {
		return System.currentTimeMillis() - conferenceStartTime;
	}

	/**
	 * Both calls must be ACTIVE or ONHOLD. Both are marked locally closed, so no disconnect tone
	 * plays for them. Only this call is killed when the reply arrives.
	 */
	public void transferCalls(Call otherCall) {
		if (((getState() == State.ACTIVE) || (getState() == State.ONHOLD))
				&& (otherCall != null)
				&& ((otherCall.getState() == State.ACTIVE) || (otherCall
						.getState() == State.ONHOLD))) {
			otherCall.activelyClosed = true;
			activelyClosed = true;
			Element xmlRequest = Core.getWSession().createXMLNode("callTransfer");
			xmlRequest.setAttribute("otherLeg", otherCall.getCallLeg());
			startCallOperation(xmlRequest, null, "callOperationCompletedKill", true);
		}
	}
	/**
	 * A new start stops the player and cancels the pending stop, so two quick endings play one
	 * tone, timed from the second. The player loops, so the scheduled task after DeadAudioTime is
	 * what ends it.
	 */
	private static void startDisconnectSound(){
		synchronized (theTimer) {
			try {
				disconnectSound.stop();
				if (disconnectCanceller != null) {
					disconnectCanceller.cancel();
				}
				disconnectSound.prepare();
				disconnectSound.start();
				theTimer.schedule(disconnectCanceller=new TimerTask() {
					@Override
					public void run() {
						DebugLog.info("disconnectCanceller called");
						disconnectSound.stop();
						disconnectCanceller=null;
					}
				}, DeadAudioTime);
				DebugLog.info("disconnectCanceller started");
			} catch (Exception err) {
				DebugLog.err("failed to start Disconnect player", err);
			}
		}
	}

	/**
	 * Reset to zero by init.
	 */
	static int nCallWaiting = 0;
}
