/*
 * Maps presence keywords to display colors and localized names, and keeps the signed-in user's own
 * presence and status text. The user's choice, the phone-busy flag and a changed status are merged
 * by setSysPresence into a single presenceSet request, which is sent only when connected. After
 * init registers the async handlers, incoming presence, roster and vCard messages update a
 * per-peer cache of [state, status] pairs and the contact records, and then broadcast the change.
 * init must run before start and before any cache lookup.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class Presence {
	public static final String InMeeting = "in-meeting";
	public static final String Away = "away";
	public static final String Busy = "busy";
	public static final String Online = "online";
	public static final String Offline = "offline";
	public static final String OutLunch = "out-lunch";
	public static final String OnPhone = "on-phone";
	public static final String BeBack = "be-back";


	/**
	 * Canonical presence keywords; colors and names below are parallel arrays in the same order,
	 * so an index found here selects the matching resource, and index 0 (Offline) is the fallback.
	 */
	private static final String[] all = new String[] {
		Presence.Offline,
		Presence.Away,
		Presence.OutLunch,
		Presence.BeBack,
		Presence.Online,
		Presence.InMeeting,
		Presence.OnPhone,
		Presence.Busy,
	};

	private static final int[] colors = new int[] {
		R.color.presenceOffline,
		R.color.presenceAway,
		R.color.presenceOutLunch,
		R.color.presenceBeBack,
		R.color.presenceOnline,
		R.color.presenceInMeeting,
		R.color.presenceOnPhone,
		R.color.presenceBusy,
	};

	/**
	 * Scans from the end down to index 1, so no match leaves index 0 and an unknown or null value
	 * gets the Offline color; for example "busy" stops at index 7 and gives presenceBusy.
	 */
	public static int getColorResourceId(String pres) {
		int presenceIndex = 0;
		for(int i=all.length;--i>0;) {
			if(all[i].equals(pres)) {
				presenceIndex = i;
				break;
			}
		}

		return colors[presenceIndex];
	}

	public static int getColor(Context ctx, String pres) {
		return ctx.getResources().getColor(getColorResourceId(pres));
	}

	private static final int[] names = new int[] {
		R.string.presenceOffline,
		R.string.presenceAway,
		R.string.presenceOutLunch,
		R.string.presenceBeBack,
		R.string.presenceOnline,
		R.string.presenceInMeeting,
		R.string.presenceOnPhone,
		R.string.presenceBusy,
	};

	/**
	 * Unlike the color lookup, this loop reaches index 0, so Offline becomes the "invisible" label
	 * when the server supports it; an unknown keyword is returned unchanged as its own label.
	 */
	public static String getName(Context ctx, String x, boolean supportsInvisible) {
		String ret = x;
		int nameIndex = all.length;
		while(--nameIndex>=0) {
			if(all[nameIndex].equals(x)) {
				ret = ctx.getString(
					nameIndex==0 && supportsInvisible
						? R.string.presenceInvisible
						: names[nameIndex]);
				break;
			}
		}

		return ret;
	}

	/**
	 * presence is a [state, status] pair as stored in the cache; a non-empty status text takes
	 * priority over the state's name, and a null pair shows as empty text.
	 */
	public static String getPresenceText(
		Context ctx, String[] presence, boolean supportIncisible) {
			return (presence==null)
				? ""
				: TextUtils.isEmpty(presence[1])
					? getName(ctx, presence[0], supportIncisible)
					: presence[1];
	}

	public static void putIntoTextView(
		Context ctx, TextView theView, String[] presence, boolean supportsInvisible) {
		theView.setText(getPresenceText(ctx, presence, supportsInvisible));
		theView.setTextColor(
			getColor(ctx, presence==null ? Offline : presence[0]));
	}

	/**
	 * A status made only of whitespace counts as empty and shows the placeholder string instead.
	 */
	public static void putIntoStatusTextView(Context ctx, TextView theView) {
		theView.setText(
			currentStatus.trim().length()>0
				? currentStatus
				: ctx.getString(R.string.statusEmpty));
	}

	/**
	 * Returns the canonical spelling for a case-insensitive match, such as "BUSY" becoming "busy";
	 * any other non-null text becomes Away, and a missing value becomes Online.
	 */
	public static String getFixedName(String presence) {
		if(presence!=null) {
			for(String search : all) {
				if(search.equalsIgnoreCase(presence)) {
					return search;
				}
			}
			presence = Away;
		} else {
			presence = Online;
		}

		return presence;
	}


	/**
	 * Presence last applied and announced; setSysPresence compares against it to decide whether to
	 * send.
	 */
	static String currentPresence = Offline;
	static String currentStatus = "";
	/**
	 * Set when the status text must go out with the next presenceSet; it is cleared only after a
	 * request is actually built.
	 */
	static Boolean currentStatusChanged = false;
	/**
	 * Presence the user picked, kept apart from the effective value so that on-phone can override
	 * it and later revert.
	 */
	private static String currentUserPresence = Offline;
	private static boolean currentPhoneBusy = false;

	static void init() throws Exception {
		currentPresence = Offline;
		// The user presence is reset to empty rather than Offline, so the first setUserPresence
		// call with any keyword counts as a change.
		currentUserPresence = "";
		currentPhoneBusy = false;
		presenceCache = new ConcurrentHashMap<String, String[]>();

		Core.getWSession().
			setAsyncProcessor(Presence.class, "onAsyncPresence", "presence", null, null);
		Core.getWSession().
			setAsyncProcessor(Presence.class, "onAsyncRosterItem", "rosterItem", null, null);
		// The "rosterInfo" id filter matches the IQ id used by the vCard request in
		// onAsyncPresence, so those replies arrive in onAsyncBuddyVCard.
		Core.getWSession().
			setAsyncProcessor(Presence.class, "onAsyncBuddyVCard", "iqRead", "iqid", "rosterInfo");

		currentStatus = AppSettings.getMyStatus();
		// Forces the saved status to be included in the first presenceSet.
		currentStatusChanged = true;
	}

	static void start() {
		// Roster items in the reply go to onRosterData one element at a time.
		Core.sendXIMSSRequest(
			Core.createXIMSSXML("rosterList"),
			Presence.class, "onRosterData", null, false);
	}

	static synchronized void clearCache() {
		presenceCache.clear();
		// Listeners are notified so contact lists redraw without the cleared presence data.
		Core.broadcastContactsAdded();
	}

	static void setPhoneBusy(boolean x) {
		if(currentPhoneBusy!=x) {
			currentPhoneBusy = x;
			setSysPresence();
		}
	}

	public static String getUserPresence() {
		return currentUserPresence;
	}

	public static void setUserPresence(String x) {
		if(!currentUserPresence.equals(x)) {
			currentUserPresence = x;
			// Online is saved as empty text, and any other keyword is saved as it is.
			AppSettings.setMyPresense(x.equals(Online)?"":x);
			setSysPresence();
		}
	}

	public static String getMyPresence() {
		return currentPresence;
	}

	public static String getMyStatus() {
		return currentStatus;
	}

	public static void setMyStatus(String x) {
		if(!currentStatus.equals(x)) {
			currentStatus = x;
			currentStatusChanged = true;
			AppSettings.setMyStatus(x);
			setSysPresence();
		}
	}

	/**
	 * Same [state, status] shape as a cache entry, with the status always empty.
	 */
	public static String[] getMyPresenceInfo() {
		final String ret[] = new String[2];
		ret[0] = currentPresence;
		ret[1] = "";
		return ret;
	}

	private static void setSysPresence() {
		// The phone-busy flag shows as OnPhone unless the user picked Busy, which takes
		// precedence.
		String newPresence = currentPhoneBusy && !currentUserPresence.equals(Busy)
			? OnPhone
			: currentUserPresence;
		// && binds tighter than ||, so a send happens when the presence changed, or when the
		// status changed and a session exists.
		if(!currentPresence.equals(newPresence) ||
			currentStatusChanged && Core.getWSession()!=null) {
			DebugLog.info(
				"setting presence: " +
				currentPresence + " -> " + newPresence +
				"  currentState -> " + currentStatus);
			// The value is recorded even when offline; the status flag stays set in that case, so
			// the status is sent on the next successful call.
			currentPresence = newPresence;

			if(!Core.isConnectedToServer()) {
				Core.broadcastError(R.string.serverOpFailed, "No connection to server");
			} else {
				final Element xmlRequest = Core.createXIMSSXML("presenceSet");
				xmlRequest.appendChild(Core.createXMLTextElement("presence", currentPresence));
				if(currentStatusChanged) {
					xmlRequest.appendChild(Core.createXMLTextElement("status", currentStatus));
					currentStatusChanged = false;
				}
				Core.sendXIMSSRequest(xmlRequest);
				Notifier.updateStatus(currentPresence);
				Core.broadcastPresenceChanged(Core.getMyEMail(), null);
			}
		}
	}

	/**
	 * Peer address mapped to a [state, status] pair; it stays null until init runs.
	 */
	private static Map<String, String[]> presenceCache = null;

	public static Object onAsyncPresence(Element xmlMessage) {
		final String thePeer = xmlMessage.getAttribute("peer");

		final Chat theChat = Chat.findChat(thePeer);
		DebugLog.debug("presence received for " + thePeer);

		// Presence for a multi-user chat room is handled by the chat itself and does not enter the
		// cache.
		if(theChat!=null && theChat.isMultiuser()) {
			theChat.onPresence(xmlMessage);
		} else {
			String presenceState;
			String presenceInfo;
			final String type = xmlMessage.getAttribute("type");
			if(type.equalsIgnoreCase("unavailable")) {
				presenceState = Offline;
			} else {
				presenceState = getFixedName(XMLUtils.getTextContentByTag(xmlMessage, "presence"));
			}

			presenceInfo = XMLUtils.getTextContentByTag(xmlMessage, "status");

			// A missing status is stored as "", so getPresenceText never sees null at index 1.
			presenceCache.put(thePeer, new String[] {presenceState, presenceInfo==null?"":presenceInfo});

			final CGPContact theContact = CGPContact.getByNetPeer(thePeer);

			// The broadcast happens before the contact check, so peers that are not in the roster
			// still notify listeners.
			Core.broadcastPresenceChanged(thePeer, theContact);
			if(theChat!=null) {
				IM.storeFictInstantMessage(theChat, thePeer, Core.getMyEMail(),
					"*** " + presenceState);
			}
			if(theContact==null) {
				DebugLog.info("presence for " + thePeer + " ignored, no contact found");
				return xmlMessage;
			}

			final String photoHash =
				XMLUtils.getTextContentByTagRecursive(xmlMessage, "photo");
			final String vCardHash =
				XMLUtils.getTextContentByTagRecursive(xmlMessage, "hash");

			boolean requestVCard = false;

			// Refetches when nothing is stored yet or a different hash arrives; a missing hash is
			// stored as the text "null" via concatenation, so it does not trigger again unless a
			// real hash later differs.
			if(theContact.getVcardHash()==null ||
				vCardHash!=null &&
				!vCardHash.equals(theContact.getVcardHash())) {
						DebugLog.info(
							"stored vCardHash=" + theContact.getVcardHash() +
							", received=" + vCardHash);
				theContact.setVcardHash("" + vCardHash);
				requestVCard = true;
			}
			if(theContact.getPhotoHash()==null ||
				photoHash!=null &&
				!theContact.getPhotoHash().equals(photoHash)) {
						DebugLog.info(
							"stored vPhotoHash=" + theContact.getPhotoHash() +
							", received=" + photoHash);
				theContact.setPhotoHash("" + photoHash);
				requestVCard = true;
			}
			if(requestVCard) {
				// The reply carries the id "rosterInfo" and is handled by onAsyncBuddyVCard.
				Core.sendXIMSSRequest(
					Core.createIQGetRequest(thePeer, "rosterInfo", "vCard", "vcard-temp"));
				theContact.update(false, false);
			}
		}

		return xmlMessage;
	}

	public static String[] getCached(String thePeer) {
		// Returns null both before init and for a peer with no presence received yet.
		return presenceCache==null? null : presenceCache.get(thePeer);
	}

	public static void onRosterData(Element xmlData, Element ignored) {
		// The callback may also receive other elements of the reply; only rosterItem entries
		// create contacts.
		if(xmlData.getTagName().equalsIgnoreCase("rosterItem")) {
			DebugLog.info("roster item received");
			CGPContact.incomingFromNet(xmlData.getAttribute("peer"), xmlData.getAttribute("name"), null);
		}
	}

	public static Object onAsyncRosterItem(Element xmlData) {
		final String subscription = xmlData.getAttribute("subscription");
		DebugLog.info("async roster item update received(" + subscription + ")");
		// A "remove" subscription deletes the contact; any other value adds or updates it with the
		// given name.
		if(subscription.equals("remove")) {
			CGPContact.removeNetForPeer(xmlData.getAttribute("peer"));
		} else {
			CGPContact.incomingFromNet(xmlData.getAttribute("peer"), xmlData.getAttribute("name"), null);
		}
		return xmlData;
	}

	public static Object onAsyncBuddyVCard(Element xmlData) {
		// The name is passed as null, so only the vCard contents are applied to the peer's
		// contact.
		CGPContact.incomingFromNet(
			xmlData.getAttribute("peer"),
			null,
			XMLUtils.getElementByTag(xmlData, "vCard"));
		return xmlData;
	}
}
