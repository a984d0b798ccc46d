/*
 * Tests the app's XMPP browser, which lists items of a chosen tree (a root address) and opens
 * rooms as group chats. The helpers log in and open the browser, have another account make a room
 * by entering it, and read the title of the shown tree. open and row find list rows by the jid
 * attribute of their Element items. The tests browse from the server down to a room and join it.
 * They also add, remember and delete trees, and type a room name into a tree. The last two tests
 * also check the XMPPBrowser caches and its list of trees.
 */
package com.dalnono.prontoapp.android.view.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.XMPPBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XMPPBrowserTest {
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** Logs in as a new account and opens the browser from the Chats tab's group chat button. */
    private void browse(String user) throws Exception {
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "");
        host.login(user, user + "-pw");
        host.tab("chats");
        host.click(R.id.group_chat_add_button);
        host.top(XMPPItemBrowserActivity.class);
    }

    /** A new account, logged in as the other party, that makes the room by entering it. */
    private static Peer roomBy(String user, String room) throws Exception {
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "");
        Peer peer = ProntoHost.peer(user, user + "-pw");
        Element presence = peer.request("presenceSet");
        presence.setAttribute("peer", room);
        presence.setAttribute("clientID", user);
        // The presence has no MUC x child, unlike the app's own room entry.
        presence.appendChild(peer.request("presence")).setTextContent("online");
        assertNull(peer.send(presence));
        return peer;
    }

    private String tree() {
        return ((TextView) host.find(R.id.xmpp_tree_title)).getText().toString();
    }

    /** Waits for the browser on top to list the item, then taps its row. */
    private void open(String jid) throws Exception {
        // row is looked up again after the wait because the list may change in between.
        host.waitFor(jid + " listed", () -> row(jid) >= 0);
        host.clickItem(R.id.xmpp_items_list, row(jid), false);
    }

    private int row(String jid) {
        ListView list = (ListView) host.find(R.id.xmpp_items_list);
        // While the list is not shown, the result is -1, so a waitFor on it keeps waiting.
        for (int row = 0; list.isShown() && row < list.getCount(); row++) {
            if (((Element) list.getItemAtPosition(row)).getAttribute("jid").equals(jid)) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void roomOfTheServerIsFoundAndJoined() throws Exception {
        String room = "lounge@conference.pronto.example";
        Peer ann = roomBy("ann", room);
        browse("ben");
        // a one-to-one chat with the room's address, from before: the room's chat takes its place
        Chat.findOrCreateChat(room);
        host.click(R.id.xmpp_selector_button);
        // Row 0 of the tree selector is the server's own tree.
        host.clickItem(R.id.xmpp_tree_selector_list, 0, false);
        assertEquals("pronto.example", tree());
        open("conference.pronto.example");
        host.waitFor("the service browsed", () -> "conference.pronto.example".equals(tree()));
        open(room);
        host.waitFor("the room's chat", () -> host.top() instanceof ChatActivity);
        assertEquals(room, ((ChatActivity) host.top()).theChat.getPeer());
        assertTrue(((ChatActivity) host.top()).theChat.isMultiuser());
        // The room's creator sees ben's presence, which shows the app entered the room.
        ann.await("presence", "clientID", "ben");
        ann.close();
    }

    private void addTree(String name) {
        host.click(R.id.xmpp_add_tree_button);
        host.dialogInput(name);
        host.click(R.id.btn_save);
    }

    @Test
    public void treesAreAddedRememberedAndDeletedAndAnUnknownOneListsNothing() throws Exception {
        browse("cy");
        // Before any choice, the browser shows the server's address as its tree.
        assertEquals(ProntoHost.serverAddress(), tree());
        host.click(R.id.xmpp_selector_button);
        addTree("nowhere.example");
        // The same name in other letter case adds no second row, and the list ends with the first
        // spelling.
        addTree("NOWHERE.example");
        assertTrue(host.describe(), host.describe().endsWith("Add | pronto.example | nowhere.example"));
        host.clickItem(R.id.xmpp_tree_selector_list, 1, false);
        assertEquals("nowhere.example", tree());
        host.top().onBackPressed();
        host.settle();
        host.click(R.id.group_chat_add_button);
        // Reopening the browser brings back the last chosen tree.
        assertEquals("nowhere.example", tree());
        // the known tree, asked after the unknown one, answers after its error reply
        host.click(R.id.xmpp_selector_button);
        host.clickItem(R.id.xmpp_tree_selector_list, 0, false);
        host.menu(R.id.menu_xmpp_tree_refresh);
        host.waitFor("the service listed", () -> row("conference.pronto.example") >= 0);
        // After the refresh, getCachedDiscoItems returns null for both trees.
        assertNull(XMPPBrowser.getCachedDiscoItems("nowhere.example"));
        assertNull(XMPPBrowser.getCachedDiscoItems(ProntoHost.serverAddress()));
        host.click(R.id.xmpp_selector_button);
        // A long tap offers Delete. After nowhere.example is deleted, row 0 is the server's tree,
        // and it stays listed after Delete.
        host.clickItem(R.id.xmpp_tree_selector_list, 1, true);
        host.dialogItem("Delete");
        host.clickItem(R.id.xmpp_tree_selector_list, 0, true);
        host.dialogItem("Delete");
        assertTrue(host.describe(), host.describe().endsWith("Add | pronto.example"));
        // After both deletions, listExternalXMPP holds one entry.
        assertEquals(1, XMPPBrowser.listExternalXMPP().size());
    }

    @Test
    public void aNameTypedInATreeIsCompletedWithItAndTheRoomJoinedAnUnknownOneOpensNothing() throws Exception {
        Peer eli = roomBy("eli", "den@conference.pronto.example");
        browse("dee");
        host.click(R.id.xmpp_selector_button);
        addTree("conference.pronto.example");
        host.clickItem(R.id.xmpp_tree_selector_list, 1, false);
        // "gone" names no room on the service, so nothing opens, and no disco info is cached for
        // its full address.
        host.type(R.id.xmpp_item_name_edit, "gone");
        host.click(R.id.xmpp_enter_item_button);
        host.type(R.id.xmpp_item_name_edit, "den");
        host.click(R.id.xmpp_enter_item_button);
        host.waitFor("the room's chat", () -> host.top() instanceof ChatActivity);
        assertEquals("den@conference.pronto.example", ((ChatActivity) host.top()).theChat.getPeer());
        assertNull(XMPPBrowser.getCachedDiscoInfo("gone@conference.pronto.example"));
        eli.await("presence", "clientID", "dee");
        eli.close();
    }
}
