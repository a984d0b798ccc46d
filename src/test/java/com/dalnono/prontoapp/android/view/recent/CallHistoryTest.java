/*
 * Robolectric tests of the app's Recent tab, driven through ProntoHost against the XIMSS server
 * from ProntoHost.server(). Each test adds its own account and may write a calllog.txt or INBOX
 * voice messages into the account folder. It then logs in, opens the callHistory tab and polls
 * with shows() until entries() renders the expected rows. record() and time() build tab-separated
 * log lines with GMT timestamps, and voicemail() appends INBOX messages. ringFromBob() starts a
 * live incoming call from a second session and keeps it in bob, which tearDown closes before the
 * host.
 */
package com.dalnono.prontoapp.android.view.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.CallHistory;
import com.dalnono.prontoapp.android.svc.VoiceMail;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;
import com.dalnono.prontoapp.android.view.voicemails.VoiceMailActivity;
import com.dalnono.stubs.ximss.Account;
import com.dalnono.stubs.ximss.XimssServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Recent tab against the XIMSS stand-in: the account's call log (balance op=calllog) and its voicemails in INBOX. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private final ProntoHost host = new ProntoHost();
    /**
     * The current time is truncated to whole seconds and then moved back one hour, in
     * milliseconds. Because time() formats only to the second, millisecond offsets such as +3000
     * then land exactly in the log. For example, 10 000 500 ms becomes 10 000 000, minus 3 600
     * 000, giving 6 400 000.
     */
    private final long hourAgo = System.currentTimeMillis() / 1000 * 1000 - 3600000;
    private Peer bob;

    @After
    public void tearDown() throws Exception {
        // Only ringFromBob sets bob, so tests that never ring leave it null.
        if (bob != null) {
            bob.close();
        }
        host.close();
    }

    private Account account(String name) throws Exception {
        // Every account gets password "pw" and its own name as display name, and login() relies on
        // that password.
        return ProntoHost.server().addAccount(name, "pw", "MobilePronto", name);
    }

    private void login(String name) throws Exception {
        host.login(name, "pw");
        host.top(MainActivity.class);
        // The tab switch follows the check that MainActivity is on top after login.
        host.tab("callHistory");
    }

    /**
     * Despite the parameter name, the value is milliseconds since the epoch, since it goes
     * straight to new Date. A negative value gives an empty field, and 0 gives "19700101T000000".
     */
    private static String time(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return seconds < 0 ? "" : format.format(new Date(seconds));
    }

    /** A line of the account's call log, as the stand-in's calls write it (-1: no such time). */
    private String record(long date, long connected, long disconnected, String to, String direction, String dialogApp) {
        // The fields are date, connect, disconnect, peer, direction and dialog app. Each line ends
        // in a newline, so several records can be concatenated into one file.
        return time(date) + "\t" + time(connected) + "\t" + time(disconnected) + "\t" + to + "\t" + direction + "\t" + dialogApp + "\n";
    }

    /** A voice message left in the account's INBOX. */
    private void voicemail(Account account, String from, long date) throws Exception {
        // The LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("INTERNALDATE", time(date));
        fields.put("FLAGS", "Media");
        fields.put("E-From", from);
        // The body is an empty EMail element, so only the header fields above describe the
        // message.
        ProntoHost.server().mailboxArea.append(account, "INBOX", fields, XimssServer.newDocument().createElement("EMail"));
    }

    /** The list's entries, the latest first, as "kind shown-peer" (the kinds of the icons call_icon_<kind>). */
    private List<String> entries() {
        ListView list = (ListView) host.find(R.id.recent_calls_list);
        ListAdapter adapter = list.getAdapter();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only rows of view type 1 are log entries, and rows of any other type are skipped.
            if (adapter.getItemViewType(i) == 1) {
                CallHistory.ILogEntry entry = (CallHistory.ILogEntry) adapter.getItem(i);
                // A voice message decides the kind first, and otherwise direction and a nonzero
                // connect time do. For example, an outgoing entry with connect time 0 reads
                // "outfailed".
                String kind = entry.getVoiceMessage() != null ? "voicemail" : entry.isOutgoing()
                        ? (entry.getConnectTime() != 0 ? "outgoing" : "outfailed") : (entry.getConnectTime() != 0 ? "incoming" : "missed");
                // The text comes from a freshly built row view, which is what the user sees, not
                // the raw log address: "5551234@telnum" shows as "5551234".
                result.add(kind + " " + ((TextView) adapter.getView(i, null, list).findViewById(R.id.recent_call_number)).getText());
            }
        }
        return result;
    }

    private void shows(final List<String> expected) throws Exception {
        // This polls until the rendered list equals the expected one, and the description carries
        // the expected list for the failure message.
        host.waitFor("the list " + expected, () -> expected.equals(entries()));
    }

    /** Bob calls from another XIMSS session; returns once the app rings. */
    private void ringFromBob(String callee) throws Exception {
        bob = ProntoHost.peer("bob", "bob-pw");
        bob.ring(callee);
        host.waitFor("the incoming call", () -> host.top() instanceof CallLegActivity);
    }

    @Test
    public void callSentToVoicemailIsListedPlayedAndDeleted() throws Exception {
        account("hana");
        login("hana");
        // Waiting for the empty list first shows that the tab loaded before the call arrives.
        shows(Arrays.<String>asList());
        ringFromBob("hana");
        host.click(R.id.callRedirect);
        // the first action: to voicemail
        ((ViewGroup) host.find(R.id.action_buttons_set)).getChildAt(0).findViewById(R.id.action_item_button).performClick();
        host.settle();
        // The caller's leg outleg1 must be disconnected by the server before the log entry can
        // appear.
        bob.await("callDisconnected", "callLeg", "outleg1");
        shows(Arrays.asList("voicemail bob@pronto.example"));
        host.clickItem(R.id.recent_calls_list, 1, false);
        host.top(VoiceMailActivity.class);
        host.waitFor("the player", () -> host.find(R.id.voicemail_play_stop).isEnabled());
        host.advance(1);
        // a second into the message of two
        assertEquals(50, ((SeekBar) host.find(R.id.voicemailPlayProgress)).getProgress());
        host.click(R.id.voicemailDelete);
        host.top(MainActivity.class);
        shows(Arrays.<String>asList());
        // No .xml file may remain in the account's INBOX folder, so the delete reached the server
        // and not just the list.
        assertEquals(0, new File(ProntoHost.server().getAccount("hana").folder, "mailboxes/INBOX").list((dir, name) -> name.endsWith(".xml")).length);
    }

    @Test
    public void voicemailThatCannotBeFetchedIsNotPlayed() throws Exception {
        Account account = account("kai");
        // An incoming record that never connected, with dialog app voicemail; the message 3 s
        // after its start attaches to it.
        Files.write(new File(account.folder, "calllog.txt").toPath(), record(hourAgo, -1, hourAgo + 9000, "bob@pronto.example", "in", "voicemail").getBytes());
        voicemail(account, "bob@pronto.example", hourAgo + 3000);
        login("kai");
        shows(Arrays.asList("voicemail bob@pronto.example"));
        // The shadow player throws IOException for this message's URL, so fetching the source
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VoiceMail.getVoiceMessageUrl(VoiceMail.getVoiceMessages().get(0))), new IOException("unreachable"));
        // the player as a device has it, which refuses to prepare without a source
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        host.clickItem(R.id.recent_calls_list, 1, false);
        // With the source refused, the play control stays disabled.
        assertFalse(host.top(VoiceMailActivity.class).findViewById(R.id.voicemail_play_stop).isEnabled());
        host.click(R.id.back_button);
        host.top(MainActivity.class);
    }

    @Test
    public void callLogRecordsAreReadByTheirRules() throws Exception {
        Account account = account("ines");
        long t = hourAgo;
        // There are seven records but only four are listed. The one with no disconnect time, the
        // gatewaycaller one and the voicemail one with no INBOX message are all left out. Latest
        // first, the rest read incoming, outfailed, missed (never connected, in) and outgoing
        // (connected, out).
        Files.write(new File(account.folder, "calllog.txt").toPath(), (
                record(t, t + 2000, t + 60000, "5551234@telnum", "out", "")
                + record(t + 100000, -1, t + 120000, "+4915112345@pronto.example", "in", "")
                + record(t + 200000, -1, t + 205000, "carol@pronto.example", "out", "")
                + record(t + 300000, -1, -1, "dora@pronto.example", "in", "")
                + record(t + 400000, t + 401000, t + 409000, "5550000@telnum", "out", "gatewaycaller")
                + record(t + 500000, -1, t + 509000, "erin@pronto.example", "in", "voicemail")
                + record(t + 600000, t + 603000, t + 630000, "bob@pronto.example", "in", "")).getBytes());
        login("ines");
        shows(Arrays.asList("incoming bob@pronto.example", "outfailed carol@pronto.example", "missed +4915112345", "outgoing 5551234"));
        // tapping a call calls back (an outgoing call stops at the stand-in's licence)
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefs_show_error_details", true).commit();
        // Adapter position 4 is the oldest row, the outgoing call to 5551234.
        host.clickItem(R.id.recent_calls_list, 4, false);
        host.waitFor("the call back", () -> (host.app.getString(R.string.error) + ": " + host.app.getString(R.string.callOpFailed)
                + ": license check refused").equals(host.dialogText()));
    }

    @Test
    public void voicemailsAttachToTheirCallsBySenderAndTime() throws Exception {
        Account account = account("jana");
        long t = hourAgo;
        Files.write(new File(account.folder, "calllog.txt").toPath(), (
                record(t, -1, t + 9000, "bob@pronto.example", "in", "voicemail")
                + record(t + 60000, -1, t + 69000, "carol@pronto.example", "in", "voicemail")
                + record(t + 120000, -1, t + 129000, "dora@pronto.example", "in", "voicemail")).getBytes());
        // Each message is sent 3 s after its call started, within the window.
        voicemail(account, "bob@pronto.example", t + 3000);
        // The message is sent 4 s after its call started.
        voicemail(account, "carol@pronto.example", t + 64000);
        // The time equals the third call's start, but the sender differs.
        voicemail(account, "erin@pronto.example", t + 120000);
        login("jana");
        // within 3.5 s from the same sender it attaches; 4 s off, or from another sender, it does not
        shows(Arrays.asList("voicemail bob@pronto.example"));
        // The voicemails view lists all three INBOX messages newest first, whether they attached
        // or not.
        host.click(R.id.voicemails);
        shows(Arrays.asList("voicemail erin@pronto.example", "voicemail carol@pronto.example", "voicemail bob@pronto.example"));
    }
}
