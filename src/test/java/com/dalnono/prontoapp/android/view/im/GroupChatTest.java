/*
 * Tests multi-user chat rooms end to end, with Peer objects sending the same XMPP stanzas the app
 * sends. These are presence with a MUC x child to join, groupchat messages and subjects, direct
 * and mediated invitations, and muc#admin role changes. The app enters rooms by creating a room
 * from a chat, or by tapping an invitation notification and choosing Accept and open. The tests
 * check both sides: screen texts in the app, and what peers receive through said and sees. Each
 * test's host is closed in tearDown.
 */
package com.dalnono.prontoapp.android.view.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Chat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * MUC namespace. The "#user" suffix is added for mediated invitations and "#admin" for role
     * changes.
     */
    private static final String MUC = "http://jabber.org/protocol/muc";
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the appended child so callers can set attributes on it. A null text leaves the child
     * empty.
     */
    private static Element add(Peer peer, Element parent, String tag, String text) {
        Element child = peer.request(tag);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }

    /** The peer enters the room as the app does. */
    private static void join(Peer peer, String room, String nick) throws Exception {
        // The nick goes in clientID, and the x child in the MUC namespace marks the presence as a
        // room entry.
        Element presence = peer.request("presenceSet");
        presence.setAttribute("peer", room);
        presence.setAttribute("clientID", nick);
        add(peer, presence, "presence", "online");
        add(peer, presence, "x", null).setAttribute("xmlns", MUC);
        assertNull(peer.send(presence));
    }

    /** The peer's message (or subject) to the room. */
    private static void say(Peer peer, String room, String tag, String text) throws Exception {
        Element im = peer.request("sendIM");
        im.setAttribute("peer", room);
        im.setAttribute("type", "groupchat");
        // The tag is "body" for a message or "subject" to change the room's subject.
        add(peer, im, tag, text);
        assertNull(peer.send(im));
    }

    /** The peer's direct invitation (and the mediated one when it is in the room), as Chat.inviteToGroupChat sends them. */
    private static void invite(Peer peer, String room, String who, boolean mediated) throws Exception {
        // When mediated, an invitation is first sent to the room itself inside a muc#user x
        // element. A fresh sendIM is then made, so the direct invitation below is always sent as
        // well, carrying the room in the jabber:x:conference jid attribute.
        Element im = peer.request("sendIM");
        if (mediated) {
            im.setAttribute("peer", room);
            Element x = add(peer, im, "x", null);
            x.setAttribute("xmlns", MUC + "#user");
            add(peer, x, "invite", null).setAttribute("to", who);
            assertNull(peer.send(im));
            im = peer.request("sendIM");
        }
        im.setAttribute("peer", who);
        Element x = add(peer, im, "x", null);
        x.setAttribute("xmlns", "jabber:x:conference");
        x.setAttribute("jid", room);
        assertNull(peer.send(im));
    }

    /** The text of the child tag (body, subject) of the next groupchat message from the room that has one. */
    private static String said(Peer peer, String room, String tag) throws Exception {
        // Messages from the room that are not groupchat, or that lack the tag, are consumed, and
        // the method recurses to await the next one. Asking for "body" therefore skips a subject
        // message that arrives first.
        Element im = peer.await("readIM", "peer", room);
        return im.getAttribute("type").equals("groupchat") && im.getElementsByTagName(tag).getLength() > 0
                ? im.getElementsByTagName(tag).item(0).getTextContent() : said(peer, room, tag);
    }

    /** Waits until the peer learns that the nick's presence in the room is this: "[unavailable] role [status codes]". */
    private static void sees(Peer peer, String nick, String expected) throws Exception {
        String seen;
        do {
            // Each presence for the nick is turned into a string, and earlier ones are discarded
            // until one matches. The string is the type (empty when available), the first item's
            // role, and the status codes in order. An available participant gives " participant",
            // which is trimmed to "participant". A removal gives, for example, "unavailable none
            // 110 307".
            Element presence = peer.await("presence", "clientID", nick);
            StringBuilder sb = new StringBuilder(presence.getAttribute("type"));
            sb.append(" ").append(((Element) presence.getElementsByTagName("item").item(0)).getAttribute("role"));
            for (int i = 0; i < presence.getElementsByTagName("status").getLength(); i++) {
                sb.append(" ").append(((Element) presence.getElementsByTagName("status").item(i)).getAttribute("code"));
            }
            seen = sb.toString().trim();
        } while (!seen.equals(expected));
    }

    /** The peer's muc#admin request for the nick, as Chat.sendMUCAdmin sends it. */
    private static void admin(Peer peer, String room, String nick, String role) throws Exception {
        // A set request to the room carrying one item with the nick and the new role. In the
        // tests, "visitor" makes the app's messages fail, and "none" removes the room's chat.
        Element iq = peer.request("iqSend");
        iq.setAttribute("peer", room);
        iq.setAttribute("iqid", "admin");
        iq.setAttribute("type", "set");
        Element query = add(peer, iq, "query", null);
        query.setAttribute("xmlns", MUC + "#admin");
        Element item = add(peer, query, "item", null);
        item.setAttribute("nick", nick);
        item.setAttribute("role", role);
        assertNull(peer.send(iq));
    }

    /** Logs in, and enters the room from the peer's invitation, as the user accepts it. */
    private void enter(String user, Peer inviter, String room) throws Exception {
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "");
        host.login(user, user + "-pw");
        // Only a direct invitation is sent here, because the inviter may not be in the room yet.
        invite(inviter, room, user + "@pronto.example", false);
        tapInvitation(room);
        host.click(R.id.chat_accept_and_open);
    }

    /** Taps the status bar notification of an invitation to the room, once it comes. */
    private void tapInvitation(String room) throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up again after the wait, and its content intent is sent as a
        // tap would. settle lets the app handle the resulting activity before the test goes on.
        host.waitFor("the invitation", () -> invitation(manager, room) != null);
        invitation(manager, room).contentIntent.send();
        host.settle();
    }

    private static Notification invitation(NotificationManager manager, String room) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing content text into "null", so a notification without
            // text is skipped rather than throwing.
            if (String.valueOf(shadowOf(n).getContentText()).endsWith(room)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void roomFromAChatInvitesBothAndCarriesMessages() throws Exception {
        Peer bea = Peer.reader("bea");
        Peer cal = Peer.reader("cal");
        // A separate peer session logs in as amy and adds Cal to amy's roster before the app logs
        // in, so Cal appears in the contacts list.
        ProntoHost.server().addAccount("amy", "amy-pw", "MobilePronto", "");
        Peer seeder = ProntoHost.peer("amy", "amy-pw");
        Element item = seeder.request("rosterSet");
        item.setAttribute("peer", "cal@pronto.example");
        item.setAttribute("subscription", "subscribe");
        item.setAttribute("name", "Cal Cox");
        assertNull(seeder.send(item));
        seeder.close();
        host.login("amy", "amy-pw");
        host.tab("call");
        host.click(R.id.dialChatButton);
        host.dialogInput("bea@pronto.example");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Adding a member to a one-to-one chat turns it into a new room.
        host.click(R.id.chatAddMemberButton);
        host.waitFor("Cal in the contacts", () -> host.describe().contains("Cal Cox"));
        ListView list = (ListView) host.find(R.id.contacts_list);
        int row = 0;
        // The row order of the contacts list is not fixed, so the test scans for Cal's row by real
        // name.
        while (!"Cal Cox".equals(((CGPContact) list.getItemAtPosition(row)).getRealName())) {
            row++;
        }
        host.clickItem(R.id.contacts_list, row, false);
        host.waitFor("the room", () -> host.top() instanceof ChatActivity && ((ChatActivity) host.top()).theChat.isMultiuser());
        String room = ((ChatActivity) host.top()).theChat.getPeer();
        // The generated room name starts with "uniqtask-" and sits on the conference service.
        assertTrue(room, room.startsWith("uniqtask-") && room.endsWith("@conference.pronto.example"));
        // Bea, the existing chat partner, is invited through the room, so her invitation names amy
        // as "from". Cal gets a direct invitation from amy that carries the room as jid.
        Element invitation = bea.await("readIM", "peer", room);
        assertEquals("amy@pronto.example", ((Element) invitation.getElementsByTagName("invite").item(0)).getAttribute("from"));
        assertEquals(room, ((Element) cal.await("readIM", "peer", "amy@pronto.example").getElementsByTagName("x").item(0)).getAttribute("jid"));
        join(cal, room, "cal");
        join(bea, room, "bea");
        host.waitForTexts("*** cal@pronto.example has entered", "*** bea@pronto.example has entered");
        host.type(R.id.chatMessageEdit, "hello both");
        host.click(R.id.chatSendButton);
        assertEquals("hello both", said(bea, room, "body"));
        assertEquals("hello both", said(cal, room, "body"));
        // The entry lines stay on screen above amy's own message.
        host.waitForTexts("has entered", "amy@pronto.example | hello both");
        bea.close();
        cal.close();
        host.waitForTexts("*** bea@pronto.example has left");
        host.waitForTexts("*** cal@pronto.example has left");
    }

    @Test
    public void invitationAcceptedOrDeclinedAndTheRoomsModeratorRules() throws Exception {
        Peer eve = Peer.reader("eve");
        // Eve enters this room first, before the app, and the admin requests she sends later take
        // effect.
        String room = "talk@conference.pronto.example";
        join(eve, room, "eve");
        ProntoHost.server().addAccount("dot", "dot-pw", "MobilePronto", "");
        host.login("dot", "dot-pw");
        invite(eve, "quiet@conference.pronto.example", "dot@pronto.example", false);
        tapInvitation("quiet@conference.pronto.example");
        host.waitForTexts("eve@pronto.example invites you to quiet@conference.pronto.example", "Accept", "Accept and open", "Decline");
        // Declining leaves no chat for the invited room.
        host.click(R.id.chat_decline);
        assertNull(Chat.findChat("quiet@conference.pronto.example"));
        // This invitation is mediated because eve is already in the room.
        invite(eve, room, "dot@pronto.example", true);
        tapInvitation(room);
        host.click(R.id.chat_accept_and_open);
        // Eve sees dot as an available participant, which shows the app entered the room.
        sees(eve, "dot", "participant");
        host.waitForTexts("*** eve@pronto.example has entered");
        admin(eve, room, "dot", "visitor");
        host.type(R.id.chatMessageEdit, "may I?");
        host.click(R.id.chatSendButton);
        host.waitForTexts("*** Message not delivered: no voice in the room");
        host.click(R.id.chatGoChatsButton);
        // After the role change, the chat list still shows the room and its participant count.
        host.waitForTexts("talk@conference.pronto.example | 2 participants");
        admin(eve, room, "dot", "none");
        // Role "none" takes dot out of the room, and the app drops the chat.
        host.waitForTexts("No chats");
        assertNull(Chat.findChat(room));
        eve.close();
    }

    @Test
    public void membersComeAndGoAndTheModeratorMutesKicksAndBans() throws Exception {
        Peer gil = Peer.reader("gil");
        Peer hal = Peer.reader("hal");
        String room = "team@conference.pronto.example";
        // Fox enters before the others, so the participants list shows fox as moderator in row 0,
        // then gil and hal.
        enter("fox", gil, room);
        join(gil, room, "gil");
        join(hal, room, "hal");
        host.waitForTexts("*** gil@pronto.example has entered", "*** hal@pronto.example has entered");
        host.click(R.id.chatSettingsButton);
        host.waitForTexts("fox | moderator | fox@pronto.example | gil | participant | gil@pronto.example | hal | participant");
        // A long tap on a row offers the moderator actions. Row 1 is gil and row 2 is hal.
        host.clickItem(R.id.chat_participants, 1, true);
        host.dialogItem("Mute");
        // Each check waits for the presence as the affected peer receives it about itself. Here
        // that is gil with the visitor role, and after Kick and Ban below, the unavailable
        // presences with the codes the room reports.
        sees(gil, "gil", "visitor 110");
        host.waitForTexts("gil | visitor");
        host.clickItem(R.id.chat_participants, 2, true);
        host.dialogItem("Kick");
        sees(hal, "hal", "unavailable none 110 307");
        // After the kick, gil is again in row 1.
        host.clickItem(R.id.chat_participants, 1, true);
        host.dialogItem("Ban");
        sees(gil, "gil", "unavailable none 110 301");
        host.waitFor("fox alone", () -> !host.describe().contains("gil |") && !host.describe().contains("hal |"));
        host.top().onBackPressed();
        host.settle();
        // Back on the chat screen, both removals appear as "has left" lines.
        host.waitForTexts("*** hal@pronto.example has left", "*** gil@pronto.example has left");
        gil.close();
        hal.close();
    }

    @Test
    public void subjectChangesRenameTheRoom() throws Exception {
        Peer ivy = Peer.reader("ivy");
        String room = "plans@conference.pronto.example";
        enter("jim", ivy, room);
        join(ivy, room, "ivy");
        say(ivy, room, "body", "see you");
        host.waitForTexts("*** ivy@pronto.example has entered", "ivy@pronto.example | see you");
        host.click(R.id.chatSettingsButton);
        // Renaming the room sends a subject to the room, which the peer receives below.
        host.click(R.id.room_name);
        host.dialogInput("Spring plans");
        host.click(R.id.btn_save);
        assertEquals("Spring plans", said(ivy, room, "subject"));
        // The new subject becomes the room's title, with its address shown below it.
        host.waitForTexts("Spring plans | Add | plans@conference.pronto.example");
        // A subject from another member renames the room in the app too.
        say(ivy, room, "subject", "Summer plans");
        host.waitForTexts("Summer plans | Add");
        ivy.close();
        // After ivy's session closes, her address disappears from the screen.
        host.waitFor("ivy gone", () -> !host.describe().contains("ivy@pronto.example"));
    }
}
