/*
 * Robolectric tests of the contacts list. A second client of the same account fills the roster and
 * the address book over the protocol, before or during the app's session. The tests check that
 * roster and book contacts appear together with live presence, that Refresh picks up cards added
 * and removed elsewhere, that an unknown sync ID makes the app sync again from scratch, and that
 * groups and the search box filter the list. Screen text is read only after the app's delayed
 * updates have been advanced.
 */
package com.dalnono.prontoapp.android.view.contacts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.host.HostContacts;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Each test instance gets its own host, which tearDown closes.
     */
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** What the screen shows once the app's delayed list updates have run. */
    private String screen() {
        // The app is advanced on every call, so each poll inside a waitFor also moves the app's
        // scheduled work along.
        host.advance(2);
        return host.describe();
    }

    private void shows(String part) {
        String screen = screen();
        assertTrue(screen, screen.contains(part));
    }

    /**
     * The new child is built by the peer's request and appended; a null text leaves it empty, as
     * for container elements. The child is returned, so calls can be nested.
     */
    private static Element add(Peer peer, Element parent, String tag, String text) {
        Element child = peer.request(tag);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    /** As another client of the account: a roster entry and an address-book vCard. */
    private static void seed(String user, String rosterPeer, String rosterName, String bookName, String bookEmail) throws Exception {
        // Connects as the account itself, with the user-pw password every account here uses.
        Peer seeder = ProntoHost.peer(user, user + "-pw");
        Element item = seeder.request("rosterSet");
        item.setAttribute("peer", rosterPeer);
        item.setAttribute("subscription", "subscribe");
        item.setAttribute("name", rosterName);
        // The test requires a null reply to each request it sends.
        assertNull(seeder.send(item));
        Element append = seeder.request("contactAppend");
        // Cards are appended to the $Contacts$ mailbox, which removeFromBook also opens as the
        // book.
        append.setAttribute("targetMailbox", "$Contacts$");
        Element vCard = add(seeder, append, "vCard", null);
        // Each vCard field is an element with a VALUE child; the fixed phone +1 555 0199 is what
        // the search for 50199 finds in groupsAndSearchFilterTheList.
        add(seeder, add(seeder, vCard, "FN", null), "VALUE", bookName);
        add(seeder, add(seeder, vCard, "EMAIL", null), "VALUE", bookEmail);
        add(seeder, add(seeder, vCard, "TEL", null), "VALUE", "+1 555 0199");
        assertNull(seeder.send(append));
        seeder.close();
    }

    @Test
    public void contactsListShowsRosterAndBookWithPresence() throws Exception {
        ProntoHost.server().addAccount("cara", "cara-pw", "MobilePronto", "Cara Cole");
        ProntoHost.server().addAccount("dan", "dan-pw", "MobilePronto", "Dan Drake");
        // Dan is both a real account and cara's roster peer, so his presence changes reach cara's
        // list.
        seed("cara", "dan@pronto.example", "Dan Drake", "Eve Example", "eve@example.com");
        host.login("cara", "cara-pw");
        // Both contacts start offline: Dan from the roster and Eve from the book, in one list.
        host.waitFor("both contacts", () -> screen().contains("All contacts | Add | Dan Drake | Offline | Eve Example | Offline | Contacts"));
        Peer dan = ProntoHost.peer("dan", "dan-pw");
        Element presence = dan.request("presenceSet");
        add(dan, presence, "presence", "online");
        assertNull(dan.send(presence));
        host.waitFor("Dan online", () -> screen().contains("Dan Drake | Online"));
        // Closing dan's client is enough for the list to show him offline again.
        dan.close();
        host.waitFor("Dan offline", () -> screen().contains("Dan Drake | Offline"));
    }

    /** As another client of the account: removes the book's contact at this index (by UID order). */
    private static void removeFromBook(String user, int index) throws Exception {
        // Opens the book mailbox under the folder name book, browses a single index, then removes
        // the message whose UID the folderReport gives for that index.
        Peer remover = ProntoHost.peer(user, user + "-pw");
        Element open = remover.request("folderOpen");
        open.setAttribute("folder", "book");
        open.setAttribute("mailbox", "$Contacts$");
        assertNull(remover.send(open));
        Element browse = remover.request("folderBrowse");
        browse.setAttribute("folder", "book");
        Element range = add(remover, browse, "index", null);
        range.setAttribute("from", "" + index);
        // from and till are equal, so exactly one index is browsed.
        range.setAttribute("till", "" + index);
        assertNull(remover.send(browse));
        Element remove = remover.request("messageRemove");
        remove.setAttribute("folder", "book");
        // await waits for the browse's report on this index and supplies the UID to remove.
        add(remover, remove, "UID", remover.await("folderReport", "index", "" + index).getAttribute("UID"));
        assertNull(remover.send(remove));
        remover.close();
    }

    @Test
    public void refreshSyncsAddedAndRemovedBookContacts() throws Exception {
        ProntoHost.server().addAccount("fay", "fay-pw", "MobilePronto", "Fay Ford");
        seed("fay", "gus@pronto.example", "Gus Gray", "Hal Hunt", "hal@example.com");
        host.login("fay", "fay-pw");
        host.waitFor("Hal", () -> screen().contains("Hal Hunt"));
        // Seeding again sends the same roster entry plus a second card; Gus is still listed once.
        seed("fay", "gus@pronto.example", "Gus Gray", "Ivy Irwin", "ivy@example.com");
        // Index 0 is Hal's card, the first one appended.
        removeFromBook("fay", 0);
        host.menu(R.id.contactsMenuRefresh);
        // Both changes show only after Refresh: Ivy added and Hal dropped.
        host.waitFor("Ivy in, Hal out", () -> screen().contains("Add | Gus Gray | Offline | Ivy Irwin | Offline | Contacts"));
    }

    @Test
    public void resyncFromZeroDropsWhatTheBookNoLongerHas() throws Exception {
        ProntoHost.server().addAccount("jay", "jay-pw", "MobilePronto", "Jay Judd");
        // Two cards: Lou at index 0 and Meg at index 1.
        seed("jay", "kai@pronto.example", "Kai Kerr", "Lou Lamb", "lou@example.com");
        seed("jay", "kai@pronto.example", "Kai Kerr", "Meg Moon", "meg@example.com");
        host.login("jay", "jay-pw");
        host.waitFor("Lou and Meg", () -> screen().contains("Lou Lamb | Offline | Meg Moon"));
        removeFromBook("jay", 0);
        // a sync state the server does not keep (as after it dropped it): it answers syncID "0", the client starts again
        AppSettings.setSyncID("7");
        host.menu(R.id.contactsMenuRefresh);
        // The full sync drops Lou, whose card was removed while the app held a sync ID the server
        // did not know.
        host.waitFor("Lou gone", () -> screen().contains("Add | Kai Kerr | Offline | Meg Moon | Offline | Contacts"));
    }

    @Test
    public void groupsAndSearchFilterTheList() throws Exception {
        ProntoHost.server().addAccount("max", "max-pw", "MobilePronto", "Max Mott");
        seed("max", "ned@pronto.example", "Ned Noble", "Oda Orr", "oda@example.com");
        // A contact on the device; the checks show it only under Phone contacts, not in the All
        // contacts list.
        HostContacts.add("Pia Pratt", "+15550123", null);
        host.login("max", "max-pw");
        host.waitFor("both", () -> screen().contains("All contacts | Add | Ned Noble | Offline | Oda Orr | Offline | Contacts"));
        host.type(R.id.contactsSearchText, "EXAMPLE.COM");
        shows("All contacts | Add | EXAMPLE.COM | Oda Orr | Offline | Contacts");
        // Digits match the phone with its spaces removed: +1 555 0199 contains 50199.
        host.type(R.id.contactsSearchText, "50199");
        shows("All contacts | Add | 50199 | Oda Orr | Offline | Contacts");
        // Lowercase noble matches the name Ned Noble.
        host.type(R.id.contactsSearchText, "noble");
        shows("All contacts | Add | noble | Ned Noble | Offline | Contacts");
        host.click(R.id.goContactGroupsButton);
        host.click(R.id.group_roster);
        // Buddies lists only roster contacts, and its screen shows no search text.
        shows("Buddies | Add | Ned Noble | Offline | Contacts");
        host.type(R.id.contactsSearchText, "oda");
        // Oda is a book contact, so she is not found among the roster's contacts.
        shows("Buddies | Add | oda | No contacts");
        host.click(R.id.goContactGroupsButton);
        host.click(R.id.group_phone_contacts);
        shows("Phone contacts | Add | Pia Pratt | Offline | Contacts");
        host.click(R.id.goContactGroupsButton);
        host.click(R.id.group_all);
        // Going back to All contacts brings back its earlier search, noble, and its filtered list.
        shows("All contacts | Add | noble | Ned Noble | Offline | Contacts");
    }
}
