/*
 * Opens the INBOX as the folder "inboxVoiceMail", filtered to Media-flagged messages and sorted
 * newest first, then browses it in index windows and fills a list of VoiceMessage placeholders
 * sized to the server's message count. Call-history entries are matched to voice messages by peer
 * and by a time difference under 3500 ms. When a call is older than the loaded messages, or the
 * folder isn't ready, the entry is postponed, the next window is browsed, and postponed entries
 * are rechecked when that browse completes. Folder reports ("added", "removed", "notify") keep the
 * list in step.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Intent;

import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.TimeUtils;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class VoiceMail {
	public static final String folderName = "inboxVoiceMail";
	private static final String mailboxName = "INBOX";
	private static boolean folderOpened = false;
	private static int messagesCount;
	/**
	 * startIndex and endIndex bound the last requested browse window; removals shift endIndex down
	 * so it tracks the server's renumbering.
	 */
	private static int startIndex;
	private static int endIndex;
	private static final int requestRecordsSize = 10;
	/**
	 * True while a folderBrowse is outstanding; it blocks new browses and makes confirmations
	 * wait.
	 */
	private static boolean isBrowse;
	private static Vector<CallHistory.LogEntry> postponedConfirmation;
	/**
	 * Earliest INTERNALDATE loaded so far, starting at the current time; calls older than this
	 * minus delta can't be matched yet.
	 */
	private static long lastLoadedTime;
	private static final int delta = 3500; // accepted time difference, ms

	/**
	 * Holds placeholders and filled messages together, so its size follows messagesCount rather
	 * than the number of loaded messages.
	 */
	private static final List<VoiceMessage> voiceMessages = new ArrayList<VoiceMessage>();
	/**
	 * Placeholders not yet filled, consumed from the front as browsed or added messages arrive.
	 */
	private static Vector<VoiceMessage> dummyMessages; // all dummy messages

	private VoiceMail()
	{
	}

	public static void init()
	{
		try
		{
			// Registered first so that folder reports for this folder reach
			// onAsyncVoiceFolderReport from the moment it opens.
			Core.getWSession()
				.setAsyncProcessor(VoiceMail.class, "onAsyncVoiceFolderReport","folderReport", "folder", folderName);

			startIndex = 0;
			endIndex = requestRecordsSize;
			isBrowse = false;

			postponedConfirmation = new Vector<CallHistory.LogEntry>();
			lastLoadedTime = new java.util.Date().getTime();

			dummyMessages = new Vector<VoiceMessage>();
			voiceMessages.clear();

			Element xmlRequest = Core.getWSession().createXMLNode("folderOpen");
			xmlRequest.setAttribute("folder", folderName);
			xmlRequest.setAttribute("mailbox", mailboxName);
			xmlRequest.setAttribute("sortField", "INTERNALDATE");
			xmlRequest.setAttribute("sortOrder", "desc");
			xmlRequest.setAttribute("filter", "Media");
			xmlRequest.setAttribute("filterField", "FLAGS");

			xmlRequest.appendChild(Core.createXMLTextElement("field","FLAGS"));
			xmlRequest.appendChild(Core.createXMLTextElement("field","Subject"));
			xmlRequest.appendChild(Core.createXMLTextElement("field","E-From"));
			xmlRequest.appendChild(Core.createXMLTextElement("field","INTERNALDATE"));

			// Data for the open comes to onFolderOpenData; the first browse starts only in
			// onFolderOpenCompleted.
			Core.sendXIMSSRequest(xmlRequest, VoiceMail.class, "onFolderOpenData", "onFolderOpenCompleted", true);
			DebugLog.info("opening folder" + XMLUtils.getStringFromNode(xmlRequest, true));
		}
		catch(Exception err)
		{
			DebugLog.err("failed to open Mailbox", err);
		}
	}

	public static void onFolderOpenData(Element xmlData, Element ignored) {
		DebugLog.info("VoiceMail. folder open");

		// The open reply carries the message count, so it goes through the report handler to
		// create placeholders.
		onAsyncVoiceFolderReport(xmlData);
	}

	public static void onFolderOpenCompleted(String errorCode, Element xmlRequest) {
		Core.onXIMSSCompleted(errorCode, xmlRequest);

		folderOpened = true;
		// The first browse requests the initial window, from 0 to 10.
		folderBrowse();
	}

	private static void folderBrowse() {
		try
		{
			isBrowse = true;
			Element xmlRequest = Core.getWSession().createXMLNode("folderBrowse");
			xmlRequest.setAttribute("folder", folderName);
			Element xmlIndex = Core.getWSession().createXMLNode("index");
			xmlIndex.setAttribute("from", "" + startIndex);
			xmlIndex.setAttribute("till", "" + endIndex);
			xmlRequest.appendChild (xmlIndex);
			DebugLog.info("VoiceMail folderBrowse" + XMLUtils.getStringFromNode(xmlRequest, true));
			Core.sendXIMSSRequest(xmlRequest, VoiceMail.class, "onFolderBrowseData", "onFolderBrowseCompleted", true);
		}
		catch(Exception err)
		{
			DebugLog.err("failed to browse VoiceMail", err);
			// Cleared on failure so readNext and confirm are not stuck waiting for a browse that
			// will never complete.
			isBrowse = false;
		}
	}

	public static void onFolderBrowseData(Element xmlData, Element ignored) {

		addMessage(xmlData, false);
	}

	public static void onFolderBrowseCompleted(String errorCode, Element xmlRequest) {
		// Cleared before the postponed check, because setConfirmation may call readNext, which
		// only browses when idle.
		isBrowse = false;
		Core.onXIMSSCompleted(errorCode, xmlRequest);

		// check postponed confirmation for calls
		if(postponedConfirmation.size()>0) {
			checkPostPoned();
			// recent list must be updated
			Core.getService().sendBroadcast(
				new Intent(Core.Broadcast.callHistoryUpdated));
		}
	}

	private static void checkPostPoned() {
		final Iterator<CallHistory.LogEntry> iterator = postponedConfirmation.iterator();
		while (iterator.hasNext()) {
			final CallHistory.LogEntry rec = iterator.next();
			if(setConfirmation(rec)) {
				iterator.remove();
			}
		}
	}

	private static void addMessage(Element xmlData, boolean readHistoryMore){
		// Prefixing "0" lets an empty attribute parse as 0, while "12" becomes "012", which is 12.
		final int index = Integer.parseInt("0" + xmlData.getAttribute("index"), 10);
		final int uid = Integer.parseInt("0" + xmlData.getAttribute("UID"), 10);

		final String from = XMLUtils.getTextContent(XMLUtils.getElementByTag(xmlData, "E-From"));

		final Element xmlDate = XMLUtils.getElementByTag(xmlData, "INTERNALDATE");
		// A message without INTERNALDATE gets time 0, which also pulls lastLoadedTime down to 0.
		final long time = xmlDate!=null ? TimeUtils.parseCalendarTime(XMLUtils.getTextContent(xmlDate)).getTime() : 0;
		// keep the earliest loaded time
		if(lastLoadedTime > time) {
		  lastLoadedTime = time;
		}

		synchronized (voiceMessages) {
			// already exist
			if(findMessageById(uid)!=null) {
				return;
			}

			// Requires at least one unfilled placeholder, which means a report with the messages
			// count must have arrived first; placeholders are filled in arrival order, not by
			// index.
			VoiceMessage message = dummyMessages.remove(0);
			message.update(uid, from, index, time);

			Core.getService().sendBroadcast(
				new Intent(Core.Broadcast.voiceMailUpdated));
			}

			DebugLog.info("VoiceMails: " + index + " " + from + " uid=" + uid + " time=" + TimeUtils.composeCalendarTime(new java.util.Date(time)));

		// read history more now. After arrivial Voicemail message
		if(readHistoryMore) {
			CallHistory.readMore();
		}
	}

	private static void removeMessage(int uid, Element xmlData){
		final int index = Integer.parseInt("0" + xmlData.getAttribute("index"), 10);

		final Iterator<VoiceMessage> vm = voiceMessages.iterator();
		
		while(vm.hasNext()) {
			VoiceMessage mes = vm.next();

			if(mes.getUid()==uid) {
				// The server renumbers messages after a removal, so the window's end moves down by
				// one when the removed index was inside it; for example, with endIndex 10 and
				// index 3 removed, endIndex becomes 9.
				if(endIndex > index) {
					endIndex--;
				}
				// Only the first message with this UID is removed.
				vm.remove();

				// remove from recent list
				if(mes.getInRecentList()) {
					CallHistory.removeVoiceMessage(uid);
				}

				Core.getService().sendBroadcast(
					new Intent(Core.Broadcast.callHistoryUpdated));
				break;
			}
		}

	}

	private static VoiceMessage findMessageById(int uid) {
		final Iterator<VoiceMessage> iterator = voiceMessages.iterator();
		while (iterator.hasNext()) {
			final VoiceMessage message = iterator.next();
			if (uid == message.getUid()) {
				return message;
			}
		}
		return null;
	}

	public static List<VoiceMessage> getVoiceMessages() {
		return voiceMessages;
	}

	/**
	 * Waits when the folder is not open, a browse is running, or the call is older than what has
	 * been loaded; for example, with lastLoadedTime T, a call at T minus 5000 ms is postponed and
	 * the next window is requested.
	 */
	public static void confirm(CallHistory.LogEntry record) {
		long time=record.getCallTime();
		// postpone confirmation: no folder opened, a browse in progress, or call older than the loaded records
		if( (!folderOpened || isBrowse)
			|| (!isBrowse && time < lastLoadedTime - delta) ) {
			postponedConfirmation.add(record);
			DebugLog.debug("VoiceMail confirm. Added to postponed.  count= " + postponedConfirmation.size());
			// browse next if needed
			readNext();
			return;
		}
		setConfirmation(record);
	}

	/**
	 * Returns true once the record is decided, whether matched or not, and false when it is older
	 * than the loaded range; checkPostPoned drops only the entries that return true.
	 */
	public static boolean setConfirmation(CallHistory.LogEntry record) {
	    boolean result = true;
	    String from = record.getPeer();
	    long time=record.getCallTime();

		// if call from time is in range of browsed records
		if(time > lastLoadedTime - delta) {
		    boolean isConfirmed = false;
			final Iterator<VoiceMessage> vm = voiceMessages.iterator();
			while(vm.hasNext()) {
				VoiceMessage mes = vm.next();
				// Matches on the same peer and a time gap under delta; for example, a call at
				// 12:00:00.000 matches a message at 12:00:02.000 because 2000 is less than 3500.
				if( Math.abs(mes.getTime() - time) < delta
						&& from.equals(mes.getPeer()) ) {
					mes.setInRecentList(true);
					record.setVoiceMessage(mes);
					isConfirmed = true;
					break;
				}						
			}
			DebugLog.debug("VoiceMails confirm: " + isConfirmed + " "
					+ TimeUtils.composeCalendarTime(new java.util.Date(time))
					+ " " + from);
			// Called for both outcomes, so call history learns when no voice message exists for a
			// record that is in range.
			CallHistory.confirmed(record, isConfirmed);
		}
		else {
			// not confirmed record. browse more if possible
			readNext();
			result =false;
		}
		return result;
	}

	// browse next portion
	public static void readNext() {
		// Browses only when idle, open, and messages remain past the window; for example, with
		// endIndex 10 and 25 messages the next window is 11 to 21, while with 11 messages the test
		// 11 > 11 fails and nothing is sent.
		if(!isBrowse && folderOpened && messagesCount > endIndex + 1) {
			startIndex = endIndex + 1;
			endIndex = startIndex + requestRecordsSize;
			folderBrowse();
		}
	}
	
	public static String getVoiceMessageUrl(VoiceMessage mes) {
		// Built from the session URL, the folder name and the message UID.
		return Core.getSessionUrl() + "/MIME/" + folderName + "/" + mes.getUid() + "-01-B";
	}

	public static void deleteVoiceMessage(VoiceMessage mes) {
		try
		{
			Element xmlRequest = Core.getWSession().createXMLNode("messageRemove");
			xmlRequest.setAttribute("folder", folderName);

			Element xmlUID = Core.getWSession().createXMLNode("UID");
			xmlUID.setTextContent(""+mes.getUid());
			xmlRequest.appendChild(xmlUID);

			DebugLog.info("VoiceMail delete" + XMLUtils.getStringFromNode(xmlRequest, true));
			// This method does not change voiceMessages itself; the list shrinks only when a
			// "removed" report for the UID arrives.
			Core.getWSession().sendRequest(xmlRequest, VoiceMail.class, null, "onMessageRemoveCompleted",true);
		}
		catch(Exception err)
		{
			DebugLog.err("failed to send request", err);
		}
	}

	public static void onMessageRemoveCompleted(String errorCode, Element xmlRequest)
	{
		Core.onXIMSSCompleted(errorCode, xmlRequest);
	}

	public static Object onAsyncVoiceFolderReport(Element xmlData) {
		final String theMode = xmlData.getAttribute("mode");

	    // update messages count
		final String messages = xmlData.getAttribute("messages");
		if(messages!=null && !messages.equals("")) {
			// The count only grows the placeholder list; a smaller count removes nothing here,
			// because removals come through "removed" reports.
			messagesCount = Integer.parseInt("0" + messages, 10);

			// add dummy messages to list
			for(int i=voiceMessages.size(); i<messagesCount;i++) {
				VoiceMessage dummyMessage =  new VoiceMessage();
				voiceMessages.add(dummyMessage);
				dummyMessages.add(dummyMessage);
			}
		}

		final int UID = Integer.parseInt("0" + xmlData.getAttribute("UID"), 10);

		if(theMode.equals("notify")) {
			// sync when notify to update messagesCount.
			sendSync();
		}
		else if(theMode.equals("added")) {
			// Passing true makes call history read more once the new message is stored.
			addMessage(xmlData, true);
			DebugLog.info("VoiceMail ADDED UID=" + UID);
		}
		else if(theMode.equals("removed")) {
			removeMessage(UID, xmlData);
			DebugLog.info("VoiceMail REMOVE UID=" + UID);
		}
		else if(theMode.equals("updated")) {
			// updated could sent when readed too. Potentially can cause bad behaviour
			DebugLog.info("VoiceMail UPDATE UID=" + UID);
		}

		return xmlData;
	}

	private static void sendSync() {
		Element xmlRequest = Core.getWSession().createXMLNode("folderSync");
		xmlRequest.setAttribute("folder", folderName);
		try {
			Core.sendXIMSSRequest(xmlRequest, VoiceMail.class,
					"onFolderSyncData","onFolderSyncCompleted", true);
		} catch (Exception err) {
			DebugLog.err("failed to start VoiceMail Sync", err);
		}
	}

	public static void onFolderSyncCompleted(String errorCode, Element xmlRequest){
		Core.onXIMSSCompleted(errorCode, xmlRequest);
	}

	public static void onFolderSyncData(Element xmlData, Element xmlRequest) {
		DebugLog.debug("VoiceMails: onFolderSyncData");
		// Sync data goes through the report handler, so counts and added or removed modes are
		// handled the same way as asynchronous reports.
		onAsyncVoiceFolderReport(xmlData);
	}

	public static void closeFolder() {
		if(folderOpened) {
			// The close request is sent only when connected, but the folder is marked closed
			// either way, so later confirmations are postponed until init opens it again.
			if(Core.isConnectedToServer()) {
				try
				{
					Element xmlRequest = Core.getWSession().createXMLNode("folderClose");
					xmlRequest.setAttribute("folder", folderName);
					Core.getWSession().sendRequest(xmlRequest, null, null, null, false);
				}
				catch(Exception err)
				{
					DebugLog.err("failed to close VoiceMail", err);
				}
			}
			folderOpened = false;
		}
	}
}
