/*
 * Receives instant-message events from the XIMSS session and stores them through the entity
 * manager. init registers three handlers: onAsyncIM routes invitations to Chat.acceptMultiuser and
 * other messages to their chat, onAsyncIMError reports failed sends, and onUniqueRoomName answers
 * requestUniqueRoomName. Chat calls back into storeIncomingInstantMessage and
 * storeFictInstantMessage, which save the message, update the chat and broadcast. openChat, set by
 * the UI, decides whether a new message counts as unread and whether a notification is shown.
 */
package com.dalnono.prontoapp.android.svc;

import android.text.TextUtils;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.quaranex.orm.EntityManager;

import org.w3c.dom.Element;

/**
 * Instant messages: receives them from the XIMSS session, stores them into their chats and notifies.
 */
public class IM {
    /**
     * Shared with Chat through init, and it must be set before any handler runs.
     */
    private static EntityManager theEntityManager;
    // the chat on the screen, "*" for the chat list, null for none
    private static volatile String openChat = null;
    /**
     * The count shown in the new-message notification, guarded by the IM class lock and reset by
     * clearNotifications.
     */
    private static int newIMs = 0;

    public static void init(EntityManager xEntityManager) throws Exception {
        theEntityManager = xEntityManager;
        Chat.init(xEntityManager);

        // Handlers are named by string here, so renaming onAsyncIM, onAsyncIMError or
        // onUniqueRoomName must be matched in these calls.
        Core.getWSession().setAsyncProcessor(IM.class, "onAsyncIM", XIMSS.readIM, null, null);
        Core.getWSession().setAsyncProcessor(IM.class, "onAsyncIMError", XIMSS.errorIM, null, null);
        // Registered for iq reads that carry the unique-room iqid.
        Core.getWSession().setAsyncProcessor(IM.class, "onUniqueRoomName",
            XIMSS.iqRead, XIMSS.iqid, XIMSS.IQID.uniqueRoom);
    }

    public static Object onAsyncIM(Element xmlData) {
        String thePeer = xmlData.getAttribute(XIMSS.peer);
        Element xmlX = XMLUtils.getElementByTag(xmlData, "x", "http://jabber.org/protocol/muc#user", 0);
        Element xmlInvite = XMLUtils.getElementByTag(xmlX, "invite");
        Element xmlDirect = XMLUtils.getElementByTag(xmlData, "x", "jabber:x:conference", 0);
        if (xmlInvite != null) {
            // mediated invitation: the room passes it on from the inviter
            Chat.acceptMultiuser(thePeer, XMLUtils.getTextContentByTag(xmlInvite, "reason"), xmlInvite.getAttribute("from"));
        } else if (xmlDirect != null) {
            // In a direct invitation the room is the jid attribute, and the sender of the message
            // is the inviter.
            Chat.acceptMultiuser(xmlDirect.getAttribute("jid"), xmlDirect.getAttribute("reason"), thePeer);
        } else {
            // When no chat is returned, the message is dropped.
            Chat theChat = Chat.findOrCreateChat(thePeer);
            if (theChat != null) {
                theChat.onIncomingMessage(xmlData);
            }
        }
        return xmlData;
    }

    public static Object onAsyncIMError(Element xmlData) {
        String thePeer = xmlData.getAttribute(XIMSS.peer);
        String errorText = xmlData.getAttribute("errorText");
        DebugLog.info("IM to " + thePeer + " failed(" + xmlData.getAttribute(XIMSS.iqid) + "): " + errorText);
        Chat theChat = Chat.findChat(thePeer);
        // If a chat exists for the peer, the error becomes a notice in it, sent from the peer to
        // me; otherwise it is broadcast as a general error.
        if (theChat != null) {
            storeFictInstantMessage(theChat, thePeer, Core.getMyEMail(),
                "*** " + Core.getService().getString(R.string.imError) + ": " + errorText);
        } else {
            Core.broadcastError(R.string.imError, errorText);
        }
        return xmlData;
    }

    public static Object onUniqueRoomName(Element xmlData) {
        String theRoom = XMLUtils.getTextContentByTag(xmlData, "unique");
        // A type other than "result" and an empty unique name are both reported as a failed server
        // operation.
        if (!"result".equals(xmlData.getAttribute(XIMSS.type)) || TextUtils.isEmpty(theRoom)) {
            Core.broadcastError(R.string.serverOpFailed, xmlData.getAttribute(XIMSS.type));
        } else {
            if (theRoom.indexOf('@') < 0) {
                theRoom = theRoom + "@" + xmlData.getAttribute(XIMSS.peer);
            }
            Core.sendBroadcast(Core.Broadcast.uniqueNameCreated, Core.Extra.email, theRoom);
        }
        return xmlData;
    }

    // the multi-user chat service of my domain names the new ad-hoc rooms
    public static void requestUniqueRoomName() {
        // The answer comes back through onUniqueRoomName, matched by the unique-room iqid.
        Core.sendXIMSSRequest(Core.createIQGetRequest("conference." + Core.getMyDomain(),
            XIMSS.IQID.uniqueRoom, "unique", "http://jabber.org/protocol/muc#unique"));
    }

    public static void registerOpenChat(String thePeer) {
        // Pass "*" while the chat list is shown and null when no chat screen is open.
        openChat = thePeer;
    }

    public static synchronized void clearNotifications() {
        newIMs = 0;
        Notifier.cancelNewIMs();
    }

    static void storeIncomingInstantMessage(CGPMessage theIM, Chat theChat, boolean isStored) {
        // Messages for a dead chat are dropped without notice.
        if (theChat.isDead) {
            return;
        }
        if (!isStored) {
            // a notice, like "gone": shown in the chat, not counted
            storeFictInstantMessage(theChat, theIM.getSender(), theIM.getRecipient(), theIM.getMessage());
            return;
        }
        theEntityManager.create(theIM);
        // Reset so that the next notice is not compared with one that came before this real
        // message.
        theChat.lastFictMessageID = 0;
        // equals is called on the peer, so a null openChat never matches.
        boolean isOnScreen = theChat.getPeer().equals(openChat);
        theChat.setLastUpdated(System.currentTimeMillis());
        if (!isOnScreen) {
            // The unread count and the preview change only for chats that are not on the screen.
            theChat.setUnreadCount(theChat.getUnreadCount() + 1);
            theChat.setLastKnownMessage(theIM.getMessage());
        }
        theEntityManager.save(theChat);
        Core.broadcastNewIM(theIM);
        Core.broadcastChatUpdated(theChat);
        // No notification is shown for the open chat or while the chat list is shown; newIMs grows
        // by one for each message notified.
        if (!isOnScreen && !"*".equals(openChat)) {
            synchronized (IM.class) {
                Notifier.showNewIMs(theChat.getPeer(), theIM.getSender() + ": " + theIM.getMessage(), ++newIMs);
            }
        }
    }

    static void storeFictInstantMessage(Chat theChat, String sender, String recipient, String text) {
        if (theChat.isDead) {
            return;
        }
        // the same notice twice in a row is kept once
        if (theChat.lastFictMessageID != 0) {
            // A lookup by primary key; if the message is gone it returns null, and the new notice
            // is stored.
            CGPMessage lastFict = theEntityManager.createQuery(CGPMessage.class).where("pk").isEqualTo(theChat.lastFictMessageID).loadSingle();
            if (lastFict != null && text.equals(lastFict.getMessage())) {
                return;
            }
        }
        CGPMessage theIM = new CGPMessage(theChat.getPeer(), sender, recipient, text);
        theEntityManager.create(theIM);
        // create assigned the primary key, which the next notice is compared against; notices are
        // neither counted as unread nor notified.
        theChat.lastFictMessageID = theIM.getPk();
        Core.broadcastNewIM(theIM);
    }
}
