/*
 * Robolectric tests drive the app's one-to-one chat screens through a ProntoHost harness, while
 * Peer objects act as other accounts that send and read IMs as XML elements. On the app side, the
 * helpers make and log in an account, open a chat from the dial pad and type messages. On the peer
 * side, say builds sendIM requests. Each test then checks what the app shows, through waitForTexts
 * and the notification manager, against what a peer receives through await. It also checks the
 * Chat service state directly. Every test's host is closed in tearDown, and each peer is closed at
 * the end of its test.
 */
package com.dalnono.prontoapp.android.view.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Chat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host, which
     * tearDown closes.
     */
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a chat-type sendIM to the address. A null text sends an empty "gone" child instead of
     * a body, which the app shows as the peer going offline. The peer's send must return null, or
     * the test fails.
     */
    private static void say(Peer peer, String to, String text) throws Exception {
        Element im = peer.request("sendIM");
        im.setAttribute("peer", to);
        im.setAttribute("type", "chat");
        im.appendChild(peer.request(text == null ? "gone" : "body")).setTextContent(text);
        assertNull(peer.send(im));
    }

    private void login(String user) throws Exception {
        // The password is derived from the user name, so "ann" logs in with "ann-pw".
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "");
        host.login(user, user + "-pw");
    }

    /** Opens a chat from the dial pad's chat button, typing the address. */
    private void openChat(String address) {
        host.tab("call");
        host.click(R.id.dialChatButton);
        host.dialogInput(address);
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private void send(String text) {
        host.type(R.id.chatMessageEdit, text);
        host.click(R.id.chatSendButton);
    }

    /**
     * Returns the first posted notification whose small icon is the IM tray icon, or null when
     * there is none.
     */
    private Notification newIMs() {
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.getSmallIcon().getResId() == R.drawable.tray_im) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Peer ben = Peer.reader("ben");
        login("ann");
        openChat("ben@pronto.example");
        send("hello Ben");
        Element im = ben.await("readIM", "peer", "ann@pronto.example");
        assertEquals("hello Ben", im.getElementsByTagName("body").item(0).getTextContent());
        say(ben, "ann@pronto.example", "hi Ann");
        host.waitForTexts("ann@pronto.example | hello Ben", "ben@pronto.example | hi Ann");
        host.click(R.id.chatGoChatsButton);
        host.waitForTexts("Chats | Add | ben@pronto.example | Contacts");
        ben.close();
    }

    @Test
    public void unreadCountedAndNotifiedUntilTheChatIsRead() throws Exception {
        Peer dee = Peer.reader("dee");
        login("cid");
        say(dee, "cid@pronto.example", "one");
        say(dee, "cid@pronto.example", "two");
        // Both messages must be counted in one notification, whose number reaches 2.
        host.waitFor("the notification", () -> newIMs() != null && newIMs().number == 2);
        host.tab("chats");
        // The row shows the last message and the unread count of 2. Opening the Chats tab removes
        // the IM notification.
        host.waitForTexts("dee@pronto.example | two | 2");
        assertNull(newIMs());
        host.clickItem(R.id.chats_list, 0, false);
        host.waitForTexts("dee@pronto.example | one", "dee@pronto.example | two");
        say(dee, "cid@pronto.example", "three");
        // A message that arrives while its chat is open is neither counted nor notified, so the
        // unread count stays 0.
        host.waitForTexts("two", "dee@pronto.example | three");
        assertNull(newIMs());
        assertEquals(0, Chat.findChat("dee@pronto.example").getUnreadCount());
        dee.close();
    }

    @Test
    public void messageToAnOfflineAccountComesAtLoginWithItsTime() throws Exception {
        Peer fay = Peer.reader("fay");
        ProntoHost.server().addAccount("eli", "eli-pw", "MobilePronto", "");
        say(fay, "eli@pronto.example", "while you were out");
        // The time is taken after the message was sent but before login. The created time must
        // fall within the 5 seconds before it: for sent = 10000, created must be in 5001..10000.
        // This shows the message keeps its send time rather than the time it was delivered at
        // login.
        long sent = System.currentTimeMillis();
        host.login("eli", "eli-pw");
        host.tab("chats");
        host.waitForTexts("fay@pronto.example | while you were out | 1");
        long created = Chat.findChat("fay@pronto.example").listMessages().get(0).getCreated();
        assertTrue(created <= sent && created > sent - 5000);
        fay.close();
    }

    @Test
    public void closingChatsSendsGone() throws Exception {
        Peer hal = Peer.reader("hal");
        Peer ida = Peer.reader("ida");
        login("gus");
        say(hal, "gus@pronto.example", "hi");
        say(hal, "gus@pronto.example", "hi again");
        say(ida, "gus@pronto.example", "hey");
        host.tab("chats");
        host.waitForTexts("hal@pronto.example");
        host.waitForTexts("ida@pronto.example");
        host.clickItem(R.id.chats_list, 0, false);
        host.waitForTexts("hi", "hi again");
        // A null text sends "gone", so the open chat shows the peer going offline.
        say(hal, "gus@pronto.example", null);
        host.waitForTexts("*** hal@pronto.example has gone offline");
        // Closing one chat sends "gone" to its peer and removes the chat. Closing all chats then
        // sends "gone" to the remaining peer.
        host.menu(R.id.chatMenuClose);
        assertNotNull(hal.await("readIM", "peer", "gus@pronto.example").getElementsByTagName("gone").item(0));
        assertNull(Chat.findChat("hal@pronto.example"));
        host.menu(R.id.allChatsMenuClose);
        assertNotNull(ida.await("readIM", "peer", "gus@pronto.example").getElementsByTagName("gone").item(0));
        host.waitForTexts("No chats");
        hal.close();
        ida.close();
    }

    @Test
    public void smsToANumberThatIsNoAccountComesBackAsError() throws Exception {
        login("jon");
        // A bare number opens an SMS chat. Since no account has that number, the message comes
        // back as an error from the number's telnum address.
        openChat("5551234");
        host.waitForTexts("SMS: 5551234");
        send("call me");
        host.waitForTexts("jon@pronto.example | call me", "5551234@telnum | *** Message not delivered: unknown account");
    }
}
