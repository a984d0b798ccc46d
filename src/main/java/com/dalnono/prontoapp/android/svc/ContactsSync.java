/*
 * Keeps the local cache of vCard contacts in step with the server's contacts mailbox using XML
 * requests sent through Core's session. synchronize claims the single in-progress flag and opens
 * the server folder if needed; onFolderOpenCompleted marks it open and calls doSync. doSync asks
 * for one window of changes, onMailboxSyncData applies each record as it arrives, and
 * onMailboxSyncCompleted stores the new sync ID and either calls doSync again or releases the flag
 * through stopSync. All state lives in static fields shared by these callbacks, and the folder
 * stays open between runs until closeFolder.
 */
package com.dalnono.prontoapp.android.svc;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

/**
 * This class controls synchronization process between local cache of
 * VCard-type contacts and the server Contacts folder
 */
public class ContactsSync {

    private ContactsSync() {}

    // singleton for successive executions
    private static AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Sent as the limit attribute, so each mailboxSync returns at most this many records; the info
     * record's hasMore tells the completion handler to loop.
     */
    static final int WindowSize = 10; // number of contacts requested per one sync loop

    /**
     * Set only after a successful folderOpen completion and cleared only by closeFolder;
     * synchronize uses it to skip reopening.
     */
    private static boolean folderOpened = false;
    /**
     * Reset in doSync before every request and then set from that window's info record.
     */
    private static boolean hasMore = false;
    /**
     * The stored sync ID sent with the current request, kept so the completion handler can tell
     * whether the server's ID changed.
     */
    private static String currentSyncID = null;
    /**
     * Filled from the info record of the current window; doSync resets it to null before each
     * request.
     */
    private static String newSyncID = null;
    /**
     * Counts contacts added since the last broadcastContactsAdded, so listeners are told every 20
     * additions or at the end of a run.
     */
    private static int newAdditions = 0;

    private static final String folderName = "contactsSync";

    /**
     * compareAndSet checks and claims the flag in one atomic step, so two callers cannot both
     * start; a caller that loses gets false and nothing is broadcast.
     */
    static boolean startSync() {
        if (inProgress.compareAndSet(false, true)) {
            Core.broadcastContactsSync(true);
            return true;
        }
        return false;
    }

    /**
     * Called on every terminal path, error or normal finish; clearing the flag lets the next
     * synchronize call start a new run.
     */
    static void stopSync(String errorCode) {
        inProgress.set(false);
        Core.broadcastContactsSync(false);
    }

    /**
     * Close suspended sync
     */
    public static void closeFolder() {
        // Only an opened folder needs closing; when offline no request is sent, but the flag is
        // still cleared so the next run reopens the folder.
        if (folderOpened) {
            if (Core.isConnectedToServer()) {
                try {
                    Element xmlRequest = Core.getWSession().createXMLNode("folderClose");
                    xmlRequest.setAttribute("folder", folderName);
                    Core.getWSession().sendRequest(xmlRequest, null, null, null, false);
                } catch (Exception err) {
                    DebugLog.err("failed to close Contacts",err);
                }
            }
            folderOpened = false;
        }
    }

    public static void synchronize() {
        if (startSync()) {
            // A folder left open by an earlier run goes straight to the next window.
            if (folderOpened) {
                doSync();
            } else {
                try {
                    // The folderReport handler for this folder is registered before the open
                    // request is sent.
                    Core.getWSession().setAsyncProcessor(ContactsSync.class, "onAsyncFolderReport", "folderReport", "folder", folderName);
                    // open contacts folder to monitor contact operations
                    Element xmlRequest = Core.getWSession().createXMLNode("folderOpen");
                    xmlRequest.setAttribute("folder", folderName);
                    xmlRequest.setAttribute("mailbox", "$Contacts$");
                    xmlRequest.setAttribute("mailboxClass", "IPF.Contact");
                    xmlRequest.setAttribute("sortField", "UID");
                    xmlRequest.appendChild(Core.createXMLTextElement("field", "Subject"));
                    xmlRequest.appendChild(Core.createXMLTextElement("field", "UID"));
                    xmlRequest.appendChild(Core.createXMLTextElement("field", "ORIGUID"));
                    xmlRequest.appendChild(Core.createXMLTextElement("field", "E-To"));
                    xmlRequest.appendChild(Core.createXMLTextElement("field", "X-Telnum"));
                    DebugLog.info("opening contacts folder");
                    // Control continues in onFolderOpenCompleted, which starts the first window.
                    Core.getWSession().sendRequest(
                            xmlRequest,
                            ContactsSync.class, "onFolderOpenData", "onFolderOpenCompleted",
                            true
                    );
                } catch (Exception err) {
                    DebugLog.err("failed to open Contacts", err);
                    // Releasing the flag here lets a later synchronize call try to open the folder
                    // again.
                    stopSync(err.getMessage());
                }
            }
        }
    }

    public static void onFolderOpenData(Element xmlData, Element xmlRequest) {
        // folder data is ignored
        DebugLog.info("folder data received");
    }

    /**
     * On error the folder is not marked open, so the next synchronize retries the open; on success
     * the first window is requested.
     */
    public static void onFolderOpenCompleted(String errorCode, Element xmlRequest) {
        if (errorCode != null) {
            DebugLog.err("Contacts opening failed. Error Code="+errorCode, null);
            stopSync(errorCode);
        } else {
            folderOpened = true;
            DebugLog.info("Contacts folder opened");
            doSync();
        }
    }

    /**
     * Only logs and returns the report element unchanged.
     */
    public static Element onAsyncFolderReport(Element xmlData) {
        DebugLog.info("ContactSync: async folderReport received");
        return xmlData;
    }

    // Requests the next window of changes; the completion handler loops while more are pending
    public static void doSync() {
        // The folderSync request is sent first with no callbacks, followed by the mailboxSync
        // request whose handlers carry the sync loop.
        Element folderSyncRequest = Core.getWSession().createXMLNode("folderSync");
        folderSyncRequest.setAttribute("folder", folderName);
        Element mailboxSyncRequest = Core.createXIMSSXML("mailboxSync");
        mailboxSyncRequest.setAttribute("folder", folderName);
        mailboxSyncRequest.setAttribute("clientID", Core.getMyClientID());
        // The assignment records the ID being asked about, for comparison in
        // onMailboxSyncCompleted.
        mailboxSyncRequest.setAttribute("syncID", currentSyncID = AppSettings.getSyncID());
        mailboxSyncRequest.setAttribute("limit", "" + WindowSize);
        mailboxSyncRequest.setAttribute("totalSizeLimit", "102400");
        // Cleared so that the completion handler sees only values reported for this window.
        newSyncID = null;
        hasMore = false;
        try {
                Core.getWSession().sendRequest(
                        folderSyncRequest,
                        ContactsSync.class,
                        null, null,
                        false
                );
            Core.getWSession().sendRequest(
                    mailboxSyncRequest,
                    ContactsSync.class,
                    "onMailboxSyncData",
                    "onMailboxSyncCompleted",
                    true
            );

        } catch (Exception err) {
            DebugLog.err("failed to start Contacts Sync", err);
            stopSync(err.getMessage());
            // Only a failure to send the requests reports a user-visible error; server-side errors
            // just stop the sync.
            Core.broadcastError(R.string.contactsSyncFailed, err);
        }
    }

    public static void onMailboxSyncData(Element xmlData, Element xmlRequest) {
        String theMode = xmlData.getAttribute("mode");
        DebugLog.info("Contacts sync data received. Mode="+theMode);
        // Prefixing "0" makes a missing attribute parse as 0 instead of failing on an empty
        // string: "" becomes "0" → 0, and "57" becomes "057" → 57.
        int origUID = Integer.parseInt("0"+xmlData.getAttribute("origUID"), 10);
        int uid = 0;
        Element xmlUID = XMLUtils.getElementByTag(xmlData, "UID");
        if (xmlUID != null) {
            String uidValue = XMLUtils.getTextContent(xmlUID);
            // Without a UID element, uid stays 0.
            uid = Integer.parseInt(uidValue, 10);
        }
        // The info record carries the window's results rather than a contact: the next sync ID and
        // whether more changes remain.
        if (theMode.equals("info")) {
            newSyncID = xmlData.getAttribute("syncID");
            hasMore = "yes".equalsIgnoreCase(xmlData.getAttribute("hasMore"));
        } else if (theMode.equals("removed")) {
            // Removed records are matched by origUID alone.
            CGPContact.removeBoxByID(origUID);
        } else {
            Element xmlEMail = XMLUtils.getElementByTag(xmlData, "EMail");
            // Records whose MIME tree has no vCard part are skipped entirely.
            Element xmlVCard = findVCardInMIME(  XMLUtils.getElementByTag(xmlEMail, "MIME")   );
            if (xmlVCard != null) {
                // Only mode "added" counts as new; any other mode besides info and removed is
                // passed on as a change to an existing contact.
                boolean isNew = theMode.equals("added");
                DebugLog.info("contact vCard MIME found for ORIGUID="+origUID);
                CGPContact.incomingFromBook(origUID, uid, xmlEMail, isNew, xmlVCard);
                if (isNew) {
                    newAdditions++;
                }
            }
        }
    }

    public static void onMailboxSyncCompleted(String errorCode, Element xmlRequest) {
        if (errorCode != null) {
            DebugLog.err("Contacts sync failed. Error Code="+errorCode, null);
            stopSync(errorCode);
        } else {
            // An unchanged sync ID means the server had nothing new, so the loop ends even if
            // hasMore was reported.
            if (newSyncID.equals(currentSyncID)) {
                // no new messages, no need to scan again
                hasMore = false;
            } else {
                // A returned ID of "0" means the stored state is stale: the local book is wiped
                // and another pass is forced to reload it from scratch.
                if (newSyncID.equals("0")) {
                    // the sync state is outdated,
                    // Need to clear the box, and start again:
                    DebugLog.info("Contacts mailbox is out of sync, clearing local cache");
                    CGPContact.deleteAllBook();
                    hasMore = true;
                }
                // store the new sync ID
                AppSettings.setSyncID(newSyncID);
            }
            // With windows of 10 new contacts, the broadcast fires after the second window (20),
            // the counter resets, and the final window broadcasts the rest.
            if (newAdditions >= 20 || !hasMore) { // if no more messages to sync ...
                newAdditions = 0;
                Core.broadcastContactsAdded();
            }
            // completed
            if (hasMore) { // need to loop again
                // not startSync() to keep the same status info
                doSync();
            } else {
                // keep the folder open
                stopSync(null);
            }
        }
    }

    // Can return null
    private static Element findVCardInMIME(Element xmlData) {
        // Recursion ends at a missing part; callers pass unchecked getElementByTag results here.
        if (xmlData == null) {
            return null;
        }

        String contentType = xmlData.getAttribute("type");
        String contentSubtype = xmlData.getAttribute("subtype");

        // Non-alternative multiparts are searched through their first MIME child only, while
        // alternative ones try each child in order and return the first vCard found.
        if (contentType.equals("multipart")) {
            if (!contentSubtype.equals("alternative")) {
                // one part is enough
                return findVCardInMIME(XMLUtils.getElementByTag(xmlData, "MIME"));
            } else {
                int xPart = 0;
                Element xmlSubpart;
                // Subparts are fetched by increasing index until the lookup returns null.
                while ((xmlSubpart = XMLUtils.getElementByTag(xmlData, "MIME", null, xPart)) != null) {
                    Element result = findVCardInMIME(xmlSubpart);
                    if (result != null) {
                        return result;
                    }
                    xPart++;
                }
                return null;
            }
        }
        else if (contentType.equals("text")) {
            // Only text/directory and text/x-vcard parts yield their vCard child; every other type
            // returns null.
            if (contentSubtype.equals("directory") || contentSubtype.equals("x-vcard")) {
                return XMLUtils.getElementByTag(xmlData, "vCard");
            }
        }
        return null;
    }

}
