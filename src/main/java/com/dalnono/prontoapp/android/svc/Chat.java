/*
 * Persists one conversation per peer address as an ORM entity and drives the XIMSS traffic for it:
 * it parses incoming messages and group-chat presence, stores them through IM and member records,
 * and builds outgoing sendIM, presenceSet and iqSend requests through Core. init must supply the
 * EntityManager before any static or instance query runs, because every lookup, create, save and
 * delete goes through that shared static field. Two static collections hold shared state:
 * chatCache maps a peer string to its loaded Chat, and multiuserChatRequests lists group-chat
 * invitations the user has not answered. Most changes end with Core.broadcastChatUpdated so
 * listeners can refresh.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Context;
import android.text.TextUtils;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.model.CGPGroupChatMember;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.util.ContactsUtil;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.TimeUtils;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.quaranex.orm.EntityManager;
import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.Id;
import com.quaranex.orm.annotations.Index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

@Entity(table="CGP_CHATS")
public class Chat implements Serializable {
    //region Properties

    //region Attributes

    @Column(name="ID")
    @Id
    private long pk;

    /**
     * The unique peer string is the chat's identity: the cache key, and the value that message and
     * member rows store in their "chat" column.
     */
    @Column(name="CGP_PEER", unique=true, nullable=false)
    @Index(name="IDX_CHAT_PEER")
    private String peer;

    @Column(name="CGP_NAME")
    private String name;

    /**
     * Not a column, so it is recomputed after each load; getRealPeer fills it lazily.
     */
    private String realpeer;

    @Column(name="CGP_GROUPCHAT")
    @Index(name="IDX_CHATS_MUC")
    private boolean multiuser;

    @Column(name="CGP_CHAT_CREATED")
    @Index(name="IDX_CHATS_CREATED")
    private long creationDate;

    @Column(name="CGP_CHAT_UPDATED")
    @Index(name="IDX_CHATS_LUPD")
    private long lastUpdated;

    // The following is the number of unread messages in this chat
    @Column(name="CGP_UNREAD_COUNT")
    @Index(name="IDX_CHATS_UCT")
    private int unreadCount = 0;

    // The following is the text of the last remembered message that has not been read yet
    @Column(name="CGP_LAST_MSG")
    private String lastKnownMessage = "";

    /**
     * Set only by close, after the chat row and its messages and members are deleted.
     */
    public transient boolean isDead = false;

    public transient boolean peerIsSMS = false;

    public transient long lastFictMessageID = 0L;

    //endregion

    public long getPk() {return pk;}
    public void setPk(long x) {
        pk = x;
    }

    public String getPeer() {
        return peer;
    }
    public void setPeer(String x) {
        peer = x;
    }

    /**
     * Ad-hoc peers are used unchanged; for others, the ContactsUtil.getPeer result is computed on
     * the first call and kept in realpeer, so a later setPeer does not change it.
     */
    private String getRealPeer() {
        if (isAdHoc())
            return peer;
        if (realpeer == null)
            realpeer = ContactsUtil.getPeer(peer);
        return realpeer;
    }

    public boolean isMultiuser() {return multiuser;}

    public String getName() {return name;}
    public void setName(String x) {
        name = x;
    }

    public long getCreationDate() {return creationDate;}
    public void setCreationDate(long x) {creationDate = x;}

    public long getLastUpdated() {return lastUpdated;}
    public void setLastUpdated(long x) {lastUpdated = x;}

    //endregion

    //region Constructors

    public Chat() {
    }
    
    /**
     * peer is assigned first because peerIsSMS and getContact both read it; getContact runs while
     * name is still unset.
     */
    public Chat(String xPeer, String xName, boolean xMultiPart) {
        peer = xPeer;
        peerIsSMS = peer.endsWith("@telnum");
        getContact();
        DebugLog.info("Chat(" + peer + ")" + (xMultiPart ? "(multi)" : "") +
                " created. Contact[" + ((theContact == null) ? "null" : theContact.getPk()) + "] loaded");
        name = xName;
        multiuser = xMultiPart;
        // One clock reading feeds both fields, so a new chat starts with equal creation and update
        // times.
        creationDate = lastUpdated = System.currentTimeMillis();
    }

    //endregion

    //region Properties

    public int getUnreadCount() {return unreadCount;}
    public void setUnreadCount(int x) {
        unreadCount = x;
    }

    public String getLastKnownMessage() {return lastKnownMessage;}
    public void setLastKnownMessage(String x) {
        lastKnownMessage = x;
    }

    public boolean isAdHoc() {
        return getPeer().startsWith("uniqtask-");
    }

    private transient CGPContact theContact = null;
    /**
     * Looks up the contact once and keeps it in the transient field; a found contact gets its
     * usage updated, otherwise a dummy built from peer and name is stored, and later calls skip
     * the lookup.
     */
    public CGPContact getContact() {
        if (theContact == null) {
            theContact = CGPContact.findContact(peer);
            if (theContact != null)
                theContact.updateContactUsage();
            else
                theContact = CGPContact.createDummy(peer, name);
        }
        return theContact;
    }

    //endregion

    //region Incoming Messages (and presence updates)

    public void onIncomingMessage(Element xmlData) {
        // Typing notifications return before anything else; a groupchat subject renames the room;
        // everything else becomes a CGPMessage passed to IM, with "gone" notices marked as not
        // stored.
        String theType = xmlData.getAttribute("type");
        boolean isMUC = isMultiuser();
        // Some messages are "composing" notifications. Discard these.
        if (XMLUtils.getElementByTag(xmlData, "composing") != null ||
                XMLUtils.getElementByTag(xmlData, "paused") != null)
            return;

        // If the incoming type is "groupchat", it may be a room subject change
        // rather than a chat message.
        String sender = getPeer();
        String recipient = Core.getMyEMail();
        if (isMUC && "groupchat".equalsIgnoreCase(theType)) {
            String subject = XMLUtils.getTextContentByTag(xmlData, "subject");
            if (!TextUtils.isEmpty(subject)) {
                // OK, this is a request to change the subject of the MUC.
                updateChatName(subject);
                return;
            }
            // This is a normal message. Where is it from?
            sender = xmlData.getAttribute("clientID");
            if (TextUtils.isEmpty(sender))
                sender = "[SYSTEM]";
            else {
                CGPGroupChatMember theMember = findGroupChatMember(sender);
                if (theMember != null)
                    sender = theMember.getId();
                if (Core.getMyEMail().equalsIgnoreCase(sender))
                    recipient = getPeer();
            }
        }
        boolean isStored = true;
        String text;
        // A "gone" element yields an informational line built from the sender and a string
        // resource, with isStored false, and clears the remembered device of a one-to-one peer.
        if (XMLUtils.getElementByTag(xmlData, "gone") != null) {
            // The remote end has gone offline.
            if (!isMUC)
                peerDeviceID = null;
            text = "*** " + sender + " " + getStr(R.string.chatGoneInfo);
            isStored = false;
        } else { // This is a normal instant message.
            // The device id and time recorded here let sendInstantMessage address the same device
            // for a while.
            if (!isMUC) {
                // Remember the sender device.
                peerDeviceID = xmlData.getAttribute("clientID");
                peerDeviceWhen = System.currentTimeMillis();
            }
            Element xmlBody = XMLUtils.getElementByTag(xmlData, "body");
            // A message with neither a gone element nor a body is dropped.
            if (xmlBody == null)
                return;
            text = XMLUtils.getTextContent(xmlBody);
            // In a room, any type other than "groupchat" marks a private message, which gets a
            // prefix.
            if (isMUC && !"groupchat".equalsIgnoreCase(theType)) {
                // This is a private message within a group chat.
                text = getStr(R.string.chatPrivatePrefix) + text;
            }
        }
        CGPMessage theIM = new CGPMessage(getPeer(), sender, recipient, text);
        theIM.setPending(false);
        // If the message contains the delayed delivery element, use its time stamp as the creation time
        Element xmlDelay = XMLUtils.getElementByTag(xmlData, "delay");
        // When the delay stamp cannot be parsed, the message keeps the creation time CGPMessage
        // gave it.
        if (xmlDelay != null) {
            Date date = TimeUtils.parseISOTime(xmlDelay.getAttribute("stamp"));
            if (date != null)
                theIM.setCreated(date.getTime());
        }
        IM.storeIncomingInstantMessage(theIM, this, isStored);
    }

    private String getStr(int id) {return Core.getService().getString(id);}

    //endregion

    //region Group chats invitation handling

    // A list of pending group chat invitations that so far are not handled by user.
    // It is kept in memory only, not in the database.
    private static ArrayList<String> multiuserChatRequests = new ArrayList<String>();

    //endregion

    //region Static methods

    //region Accessors

    static EntityManager theEntityManager;
    /**
     * Must run before any other method that queries, since they all use theEntityManager.
     */
    public static void init(EntityManager xEntityManager) {
        theEntityManager = xEntityManager;
    }

    public static List<Chat> listAllChats() {
        return theEntityManager.createQuery(Chat.class).
                orderBy("unreadCount","DESC").
                load();
    }

    /**
     * Keyed by the exact peer string, so the lookup is case-sensitive; close and
     * findOrCreateMiltiuser remove entries.
     */
    private static HashMap<String, Chat> chatCache = new HashMap<String, Chat>();

    /**
     * Checks the cache, then loads from the database and caches a hit; any exception from the
     * query is swallowed and yields null, and a miss is not cached, so each call for an unknown
     * peer queries again.
     */
    public static Chat findChat(String peer) {
        Chat theChat = chatCache.get(peer);
        if (theChat == null) try {
           theChat = theEntityManager.createQuery(Chat.class). where("peer").
                    isEqualTo(peer).
                    loadSingle();
            if (theChat != null)
                chatCache.put(peer, theChat);
        } catch (Exception exc) {
        }
        return theChat;
    }

    /**
     * A null peer returns null; otherwise a missing chat is created as one-to-one, persisted,
     * cached and broadcast, in that order.
     */
    public static Chat findOrCreateChat(String peer) {
        if (peer == null)
            return null;
        Chat theChat = findChat(peer);
        if (theChat == null) {
            theChat = new Chat(peer, null, false);
            theEntityManager.create(theChat);
            chatCache.put(peer, theChat);
            Core.broadcastChatUpdated(theChat);
            DebugLog.info("chat(" + peer + ") created(peer-to-peer)");
        }
        return theChat;
    }

    //endregion

    //region Instance methods

    public List<CGPMessage> listMessages() {
        // Oldest first, so the list is in display order.
        return theEntityManager.createQuery(CGPMessage.class).
                where("chat").isEqualTo(getPeer()).
                orderBy("created","ASC").
                load();
    }
    
    /**
     * The database row is updated with a bulk query, then the in-memory copy matches it before
     * listeners are told.
     */
    public void markAsRead() {
        theEntityManager.createQuery(Chat.class).where("peer").isEqualTo(getPeer()).
                update("unreadCount", 0, "lastKnownMessage", "");
        setUnreadCount(0);
        setLastKnownMessage("");
        Core.broadcastChatUpdated(this);
    }

    /**
     * Tells the server we are leaving, then deletes messages, members and the chat row and marks
     * the instance dead. For a room, our own member row supplies the nickname for the offline
     * presence; when close is reached from onPresence for our own departure that row is already
     * deleted, so no presence is sent.
     */
    public void close() {
        DebugLog.info("chat(" + getPeer() + ") closing");
        if (isMultiuser()) {
            // Remove ourselves from the group chat.
            CGPGroupChatMember theMember = theEntityManager.
                    createQuery(CGPGroupChatMember.class).
                    where("chat").isEqualTo(getPeer()).
                    where("id").isEqualTo(Core.getMyEMail()).
                    loadSingle();
            if (theMember != null)
                setRoomPresence(theMember.getClientId(), Presence.Offline, false);
        } else {
            // For a one-to-one chat, the leave notice is a sendIM carrying an empty "gone"
            // element.
            Element xmlRequest = Core.createXIMSSXML("sendIM");
            xmlRequest.setAttribute("peer", getRealPeer());
            Core.createXIMSSXML("gone", null, xmlRequest);
            Core.sendXIMSSRequest(xmlRequest);
        }

        chatCache.remove(getPeer());
        // Delete both MUC participant list and the messages.
        theEntityManager.createQuery(CGPMessage.class).where("chat").isEqualTo(getPeer()).
                delete();
        theEntityManager.createQuery(CGPGroupChatMember.class).where("chat").isEqualTo(getPeer()).
                delete();
        // Delete the chat itself.
        theEntityManager.delete(this);
        isDead = true;
        // Debug output only: it lists every remaining chat with its contact's first email.
        List<Chat> chats_dump = Chat.listAllChats();
        DebugLog.debug("$$$chats list length=" + chats_dump.size());
        for(Chat chat : Chat.listAllChats())
        {
            DebugLog.debug("$$$chat pk:"+chat.getPk()+" peer:"+chat.getPeer()+" isMulti:"+chat.isMultiuser()+" name:"+chat.getName()+"contact:"+(chat.getContact() != null? chat.getContact().firstEmail(): chat.getContact()));
        }
        Core.broadcastChatUpdated(this);
    }

    //endregion

    // region Multiuser Chats

    public static Chat findOrCreateMiltiuser(String peer, String reason) {
        // A stored one-to-one chat with this peer is replaced: only its chat row is deleted here,
        // then a multiuser chat is created, cached, broadcast and entered, and any pending
        // invitation for the peer is dropped. If a multiuser chat already exists, it is returned
        // without entering the room again.
        Chat theChat = findChat(peer);
        if (theChat != null && !theChat.isMultiuser()) {
            theEntityManager.delete(theChat);
            chatCache.remove(peer);
            theChat = null;
        }
        if (theChat == null) {
            theChat = new Chat(peer, null, true);
            theEntityManager.create(theChat);
            chatCache.put(peer, theChat);
            Core.broadcastChatUpdated(theChat);
            DebugLog.info("chat(" + peer + ") created(multiuser) " + reason);
            theChat.enterRoom();
            if (multiuserChatRequests.contains(peer))
                multiuserChatRequests.remove(peer);
        }
        return theChat;
    }

    /**
     * Records the invitation and shows a notification only when no multiuser chat exists for the
     * peer and the peer is not already pending, so repeated invitations show once.
     */
    public static void acceptMultiuser(String peer, String reason, String inviter) {
        Chat theChat = findChat(peer);
        if ((theChat == null || !theChat.isMultiuser()) && !multiuserChatRequests.contains(peer)) {
            multiuserChatRequests.add(peer);
            Notifier.showChatInvitation(peer, reason, inviter);
        }
    }

    /**
     * Removes the pending entry only; nothing is sent to the server.
     */
    public static void declineMultiuser(String peer) {
        if (multiuserChatRequests.contains(peer))
            multiuserChatRequests.remove(peer);
    }

    // User can change the group chat name from the UI. The new name is sent to the server here.
    public void submitNewChatName(String newName) {
        // The local name is not changed here; updateChatName does that when an incoming groupchat
        // message carries a subject.
        Element xmlRequest = Core.createXIMSSXML("sendIM");
        xmlRequest.setAttribute("peer", getRealPeer());
        xmlRequest.setAttribute("type", "groupchat");
        xmlRequest.appendChild(Core.createXMLTextElement("subject", newName));
        Core.sendXIMSSRequest(xmlRequest);
    }

    // Allows editing MUC participants' role and affiliation
    public void sendMUCAdmin(String newRole, String newAffiliation, String nickName, String jid) {
        // Builds iqSend with iqid "admin" holding a muc#admin query with one item; each null
        // argument leaves its attribute out, so callers can change role, affiliation or both.
        Element xmlRequest = Core.createXIMSSXML("iqSend");
        xmlRequest.setAttribute("peer", getRealPeer());
        xmlRequest.setAttribute("iqid", "admin");
        xmlRequest.setAttribute("type", "set");
        Element xmlItem = Core.createXIMSSXML("item", null,
                Core.createXIMSSXML("query", "http://jabber.org/protocol/muc#admin", xmlRequest));
        if (newRole != null)
            xmlItem.setAttribute("role", newRole);
        if (newAffiliation != null)
            xmlItem.setAttribute("affiliation", newAffiliation);
        if (nickName != null)
            xmlItem.setAttribute("nick", nickName);
        if (jid != null)
            xmlItem.setAttribute("jid", jid);
        Core.sendXIMSSRequest(xmlRequest);
    }

    // Called from onIncomingMessage when the remote end tries to rename the MUC
    public void updateChatName(String newName) {
        // Stores the new name and tells listeners; it is also the handler for incoming subject
        // changes.
        DebugLog.info("chat(" + getPeer() + ") new name=" + newName);
        setName(newName);
        theEntityManager.save(this);
        Core.broadcastChatUpdated(this);
    }

    /**
     * withMUC adds the muc x element, which enterRoom sends and close leaves out when going
     * offline.
     */
    void setRoomPresence(String nickName, String presence, boolean withMUC) {
        Element xmlRequest = Core.createXIMSSXML("presenceSet");
        xmlRequest.setAttribute("peer", getRealPeer());
        xmlRequest.setAttribute("clientID", nickName);
        xmlRequest.appendChild(Core.createXMLTextElement("presence", presence));
        if (withMUC)
            Core.createXIMSSXML("x", "http://jabber.org/protocol/muc", xmlRequest);
        Core.sendXIMSSRequest(xmlRequest);
    }

    // Called when a group chat is created and can be called from UI
    public void enterRoom() {
        // The nickname is the profile real name, or else our address up to the '@', so "user@host"
        // gives "user"; an address without '@' makes indexOf return -1 and substring throw.
        String nickName;
        if(Core.getMyProfile() == null) nickName = "";
        else nickName  = Core.getMyProfile().getRealName();
        if(TextUtils.isEmpty(nickName)) nickName = Core.getMyEMail().substring(0, Core.getMyEMail().indexOf('@'));
        setRoomPresence(nickName, Presence.Online, true);
    }

    public void inviteToGroupChat(String personId) {
        // Sends two requests: a mediated invite to the room naming the invitee, then a direct
        // conference invite to the invitee naming the room.
        String peer4admin = ContactsUtil.getPeer(personId);
        // mediated invite[necessary to enter the group chat] is intended for the MUC itself to send
        Element xmlRequest = Core.createXIMSSXML("sendIM");
        xmlRequest.setAttribute("peer", getRealPeer());
        xmlRequest.setAttribute("iqid", "mediatedInvite");
        Element xmlX = Core.createXIMSSXML("x", "http://jabber.org/protocol/muc#user", xmlRequest);
        Element xmlInvite = Core.createXIMSSXML("invite", null, xmlX);
        xmlInvite.setAttribute("to", peer4admin);
        Core.sendXIMSSRequest(xmlRequest);

        // direct invite[a plain notification] is intended for the invited person to handle it
        xmlRequest = Core.createXIMSSXML("sendIM");
        xmlRequest.setAttribute("peer", peer4admin);
        xmlRequest.setAttribute("iqid", "directInvite");
        xmlX = Core.createXIMSSXML("x", "jabber:x:conference", xmlRequest);
        xmlX.setAttribute("jid", getRealPeer());
        Core.sendXIMSSRequest(xmlRequest);
    }

    void onPresence(Element xmlMessage) {
        // Parse; if a participant appears here, create ChatMember; otherwise, delete ChatMember
        DebugLog.debug("$$$onPresence " + XMLUtils.getStringFromNode(xmlMessage,false));
        // clientID is the participant's room nickname, which is also the key used to find its
        // member row.
        String nickName = xmlMessage.getAttribute("clientID");
        String jid = "";
        String role = "";
        boolean isSelf = false;

        Element xmlX = XMLUtils.getElementByTag(xmlMessage, "x", "http://jabber.org/protocol/muc#user", 0);
        if (xmlX != null) {
            // Reads status children by index until none is left; any status with code 110 marks
            // the presence as our own.
            for (int xStatus = 0; ; xStatus++) {
                Element xmlStatus = XMLUtils.getElementByTag(xmlX, "status", null, xStatus);
                if (xmlStatus == null) break;
                if ("110".equalsIgnoreCase(xmlStatus.getAttribute("code"))) {
                    isSelf = true;
                }
            }
            Element xmlItem = XMLUtils.getElementByTag(xmlX, "item");
            if (xmlItem != null) {
                if (!isSelf) {
                    // jid should not be available for self
                    jid = xmlItem.getAttribute("jid");
                    // Drops any resource after '/', so "bob@host/phone" becomes "bob@host".
                    int x = jid.indexOf("/");
                    if (x >= 0)
                        jid = jid.substring(0, x);
                }
                role = xmlItem.getAttribute("role");
            }
        }
        // Our own entry always uses our address, and a participant without a jid falls back to the
        // nickname, so a member id is never empty unless the nickname is.
        if (isSelf) jid = Core.getMyEMail();
		if (TextUtils.isEmpty(jid))
            jid = nickName;

        DebugLog.info("chat(" + getPeer() + ") status update for " + nickName + (isSelf ? "(self)" : "") + ": role=" + role + ", jid=" + jid);

        CGPGroupChatMember theMember = findGroupChatMember(nickName);
        // An unavailable presence for an unknown nickname changes nothing but still broadcasts
        // below.
        if (xmlMessage.getAttribute("type").equals("unavailable")) {
            if (theMember != null) {
                // Our own departure closes the whole chat; anyone else's adds a local exit line.
                if (theMember.getId().equalsIgnoreCase(Core.getMyEMail()))
                    isSelf = true;  // Recognize ourselves by the stored member id, too
                // This member has gone
                DebugLog.info("chat(" + getPeer() + ") " + nickName + (isSelf ? "(self)" : "") + " removed");
                theEntityManager.delete(theMember);
                if (isSelf) {
                    close();
                } else {
                    // Dirty hack: we use "system messages" to notify on adding/dropping participants
                    IM.storeFictInstantMessage(this, jid, Core.getMyEMail(), String.format("*** %s %s", jid, getStr(R.string.chatExitInfo)));
                }
            }
        } else {
            // This member is in
            if (theMember == null) {
                // A new nickname gets a member row with chat, id, nickname and role; an entry line
                // is added only for others.
                theMember = new CGPGroupChatMember();
                theMember.setChat(getPeer());
                theMember.setId(jid);
                theMember.setClientId(nickName);
                theMember.setRole(role);
                theEntityManager.create(theMember);
                DebugLog.info("chat(" + getPeer() + ") " + nickName + (isSelf ? "(self)" : "") + " added -> " + role + ",jid=" + jid);
                if (!isSelf)
                IM.storeFictInstantMessage(this, jid, Core.getMyEMail(), String.format("*** %s %s", jid, getStr(R.string.chatEnterInfo)));
            } else {
                // This member is already in
                if (!TextUtils.isEmpty(jid))
                    theMember.setId(jid);
                if (!TextUtils.isEmpty(role))
                    theMember.setRole(role);
                theEntityManager.save(theMember);
                DebugLog.info("chat(" + getPeer() + ") " + nickName + (isSelf ? "(self)" : "") + " updated -> " + role + ",jid=" + jid);
            }
        }
        Core.broadcastChatUpdated(this);
    }

    //endregion

    //region Multiuser chat members

    public List<CGPGroupChatMember> listGroupChatMembers() {
        // Every member row whose chat column equals this chat's peer, in no set order.
        return theEntityManager.createQuery(CGPGroupChatMember.class).
                where("chat").isEqualTo(getPeer()).
                load();
    }

    /**
     * Matches the nickname against clientId, not against the stored address in id.
     */
    public CGPGroupChatMember findGroupChatMember(String nickname) {
        return theEntityManager.
                createQuery(CGPGroupChatMember.class).
                where("chat").isEqualTo(getPeer()).
                where("clientId").isEqualTo(nickname).
                loadSingle();
    }

    public long countGroupChatMembers() {
        return theEntityManager.createQuery(CGPGroupChatMember.class).
                where("chat").isEqualTo(getPeer()).
                loadCount();
    }

    //endregion

    //region Sending messages to server

    // Remember who we last talked to
    public transient String peerDeviceID = null;
    /**
     * Time in milliseconds when peerDeviceID was last set from an incoming message.
     */
    public transient long peerDeviceWhen = 0L;

    void sendInstantMessage(String messageText, long theId) {
        Element xmlRequest = Core.createXIMSSXML("sendIM");
        if (xmlRequest != null) {
            xmlRequest.setAttribute("peer", getRealPeer());
            // 3000L * 1000L is 3,000,000 ms, that is 50 minutes after peerDeviceWhen.
            if (!TextUtils.isEmpty(peerDeviceID) && System.currentTimeMillis() < peerDeviceWhen + 3000L * 1000L)
                // Address the last known peer device only if it was seen within the last 3000 seconds.
                xmlRequest.setAttribute("clientID", peerDeviceID);
            // The type attribute is left out for SMS peers; otherwise it is "groupchat" or "chat".
            if (!peerIsSMS) // Skip attributes if sending to a peerIsSMS
                xmlRequest.setAttribute("type", isMultiuser() ? "groupchat" : "chat");
            // Zero means no local record exists, which is the case for room messages from send.
            if (theId != 0L)
                // IQ ID is requested only for non-multiuser chats, and the Id is received from the
                // CGPMessage pk.
                xmlRequest.setAttribute("iqid", "" + theId);
            xmlRequest.appendChild(Core.createXMLTextElement("body", messageText));
            Core.sendXIMSSRequest(xmlRequest);
        }
    }

    /**
     * One-to-one messages are saved and broadcast before sending, so the record's pk becomes the
     * iqid; room messages store nothing here and go out with id zero.
     */
    public void send(String messageText) {
        // Create a message record in the database, and set its ID to be used as IQID attribute
        // This ID will then serve to identify the pending message and acknowledge (or drop) it.
        long theId = 0L;
        if (!isMultiuser()) {
            CGPMessage theIM = new CGPMessage(getPeer(), Core.getMyEMail(), getPeer(), messageText);
            theEntityManager.create(theIM);
            Core.broadcastNewIM(theIM);
            theId = theIM.getPk();
        }
        sendInstantMessage(messageText, theId);
    }

    //endregion

    public String getUIName(Context ctx) {
        // A stored name wins. An unnamed ad-hoc room gets the "myself" label followed by each
        // other member's contact name or address, comma separated; any other chat uses the cached
        // contact's real name, else the peer without "@telnum" for SMS, else the raw peer.
        String theName = getName();
        if (TextUtils.isEmpty(theName)) {
            if (isMultiuser() && isAdHoc()) {
                theName = ctx.getString(R.string.chatLabelMyself);
                List<CGPGroupChatMember> members = listGroupChatMembers();
                for (CGPGroupChatMember xMember : members) {
                    String theJID = xMember.getId();
                    if (!theJID.equalsIgnoreCase(Core.getMyEMail())) {
                        CGPContact theContact = CGPContact.findContact(theJID);
                        String realName = theContact == null ? null : theContact.getRealName();
                        theName += "," + (TextUtils.isEmpty(realName) ? theJID : realName);
                    }
                }
            } else {
                // Reads the field directly, so a chat whose contact was never loaded falls back to
                // the peer.
                if (theContact == null || TextUtils.isEmpty(theName = theContact.getRealName())) {
                    if (peerIsSMS) {
                        // For example "5551234@telnum" gives "5551234", shown below as "SMS:
                        // 5551234".
                        theName = peer.substring(0, peer.lastIndexOf("@telnum"));
                    } else {
                        theName = peer;
                    }
                }
            }
        }
        // The prefix is added to every SMS name, stored names included.
        if (peerIsSMS) theName = "SMS: " + theName;
        return theName;
    }

    //endregion
}
