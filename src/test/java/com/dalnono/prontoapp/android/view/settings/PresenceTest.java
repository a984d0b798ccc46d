/*
 * Robolectric tests of presence in both directions: the app under ProntoHost publishes its own
 * state set from Settings, and it shows a contact's state with a matching colour. Peer sessions on
 * the same XIMSS server play the other side. setPresence and subscribe send XIMSS requests and
 * assert a null reply, meaning no error, while awaitPresence drains a peer's presence events until
 * one matches. presenceNames checks Presence.getName without logging in.
 */
package com.dalnono.prontoapp.android.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Presence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private final ProntoHost host = new ProntoHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** Sends presenceSet with this state (none if null) and status text. */
    private static void setPresence(Peer peer, String state, String status) throws Exception {
        Element request = peer.request("presenceSet");
        if (state != null) {
            // appendChild returns the new child, so the text goes into the presence element
            // itself.
            request.appendChild(peer.request("presence")).setTextContent(state);
        }
        request.appendChild(peer.request("status")).setTextContent(status);
        assertNull(peer.send(request));
    }

    private static void subscribe(Peer peer, String other, String name) throws Exception {
        // A rosterSet with subscription "subscribe" asks for the other account's presence under
        // the given display name.
        Element item = peer.request("rosterSet");
        item.setAttribute("peer", other);
        item.setAttribute("subscription", "subscribe");
        item.setAttribute("name", name);
        assertNull(peer.send(item));
    }

    /** Waits for the peer to get presence of who with this state and status. */
    private static void awaitPresence(Peer peer, String who, String state, String status) throws Exception {
        while (true) {
            // Events with other values are skipped. For example, an "online" event that comes
            // before "busy" is read and dropped.
            Element presence = peer.await("presence", "peer", who);
            NodeList states = presence.getElementsByTagName("presence"), texts = presence.getElementsByTagName("status");
            if (states.getLength() > 0 && states.item(0).getTextContent().equals(state)
                    && status.equals(texts.getLength() == 0 ? "" : texts.item(0).getTextContent())) {
                return;
            }
        }
    }

    @Test
    public void busyWithStatusFromSettingsReachesOthersAndOutlivesTheSession() throws Exception {
        ProntoHost.server().addAccount("pam", "pam-pw", "MobilePronto", "Pam Page");
        ProntoHost.server().addAccount("quinn", "quinn-pw", "MobilePronto", "Quinn Quade");
        Peer quinn = ProntoHost.peer("quinn", "quinn-pw");
        subscribe(quinn, "pam@pronto.example", "Pam Page");
        setPresence(quinn, "online", "");
        host.login("pam", "pam-pw");
        // The app's login must first publish online with an empty status, so that the later busy
        // event clearly comes from the Settings change.
        awaitPresence(quinn, "pam@pronto.example", "online", "");
        host.tab("settings");
        host.click(R.id.settings_roster);
        host.click(R.id.presence_set_busy);
        host.click(R.id.presence_status);
        host.type(R.id.presence_status_value, "Back at 3");
        host.click(R.id.status_send_button);
        awaitPresence(quinn, "pam@pronto.example", "busy", "Back at 3");
        // The Settings rows show the chosen state's name and the status text.
        assertEquals("Busy", ((TextView) host.find(R.id.settings_roster)).getText().toString());
        assertEquals("Back at 3", ((TextView) host.find(R.id.presence_status)).getText().toString());
        host.close();
        // A fresh login publishes the stored busy state and status again rather than plain online.
        host.login("pam", "pam-pw");
        awaitPresence(quinn, "pam@pronto.example", "busy", "Back at 3");
        quinn.close();
    }

    private void showsSue(String text, int colour) throws Exception {
        host.waitFor("Sue " + text, () -> {
            // Each poll advances the clock two seconds before reading the contact's row.
            host.advance(2);
            TextView presence = (TextView) host.find(R.id.contactPresence);
            // The row text from describe() and the text colour resource must both match.
            return host.describe().contains("Sue Snow | " + text) && presence.getCurrentTextColor() == host.app.getResources().getColor(colour);
        });
    }

    @Test
    public void othersPresenceShowsByItsState() throws Exception {
        ProntoHost.server().addAccount("rex", "rex-pw", "MobilePronto", "Rex Reed");
        ProntoHost.server().addAccount("sue", "sue-pw", "MobilePronto", "Sue Snow");
        Peer rex = ProntoHost.peer("rex", "rex-pw");
        subscribe(rex, "sue@pronto.example", "Sue Snow");
        // The roster entry stays on the server, so the app logging in as rex later sees Sue.
        rex.close();
        Peer sue = ProntoHost.peer("sue", "sue-pw");
        setPresence(sue, "busy", "In a call");
        host.login("rex", "rex-pw");
        showsSue("In a call", R.color.presenceBusy);
        // "sleeping" is shown as Away with the away colour.
        setPresence(sue, "sleeping", "");
        showsSue("Away", R.color.presenceAway);
        // With no presence element at all, Sue reads Online.
        setPresence(sue, null, "");
        showsSue("Online", R.color.presenceOnline);
        setPresence(sue, "offline", "");
        showsSue("Offline", R.color.presenceOffline);
        sue.close();
    }

    @Test
    public void presenceNames() {
        String[] states = {"offline", "away", "out-lunch", "be-back", "online", "in-meeting", "on-phone", "busy", "dnd"};
        // "dnd" has no name of its own and is shown as it is.
        String[] names = {"Offline", "Away", "Out to lunch", "Be right back", "Online", "In a meeting", "On the phone", "Busy", "dnd"};
        for (int i = 0; i < states.length; i++) {
            assertEquals(names[i], Presence.getName(host.app, states[i], false));
        }
        // With the third argument true, offline reads Invisible.
        assertEquals("Invisible", Presence.getName(host.app, "offline", true));
        // The == comparison requires the very constant Presence.Busy for the upper-case "BUSY".
        assertTrue(Presence.getFixedName("BUSY") == Presence.Busy);
    }
}
