/*
 * Robolectric tests of calling: the dial pad, outgoing calls that the server's licence check
 * refuses, incoming calls from a second XIMSS session, and the chooser for system CALL intents.
 * start() adds the account, creates the host and turns on error details, so alerts end with the
 * server's reason, which refused() rebuilds. ringFromBob keeps the calling session in caller, and
 * carol is a redirect target; tearDown closes both before the host. ended() waits for the end
 * buttons, then advances 11 seconds and checks that the call screen has gone.
 */
package com.dalnono.prontoapp.android.view.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.Peer;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Call;
import com.dalnono.prontoapp.android.view.LoginActivity;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;
import com.dalnono.prontoapp.android.view.im.ChatActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

/**
 * Calls against the XIMSS stand-in, whose licenseCheck refuses: the dial pad, outgoing calls
 * stopped at the licence, incoming calls from another account (bob, over the project's Session),
 * and the call chooser for the system's CALL intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The order matches "0123456789*#" in keys(): the index of a character picks its button, so
     * '*' at index 10 picks dialStarButton. A character outside that string gives index -1 and an
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] KEYS = {R.id.dial0Button, R.id.dial1Button, R.id.dial2Button, R.id.dial3Button, R.id.dial4Button,
            R.id.dial5Button, R.id.dial6Button, R.id.dial7Button, R.id.dial8Button, R.id.dial9Button, R.id.dialStarButton, R.id.dialHashButton};

    private ProntoHost host;
    private Peer caller, carol;

    @After
    public void tearDown() throws Exception {
        for (Peer peer : new Peer[] {caller, carol}) {
            if (peer != null) {
                peer.close();
            }
        }
        host.close();
    }

    private void start(String account) throws Exception {
        ProntoHost.server().addAccount(account, "pw", "MobilePronto", account);
        host = new ProntoHost();
        // The preference is written before login so that the first alert already carries details.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefs_show_error_details", true).commit();
    }

    private void login(String account) throws Exception {
        start(account);
        host.login(account, "pw");
        host.top(MainActivity.class);
    }

    private void keys(String keys) {
        for (char key : keys.toCharArray()) {
            host.click(KEYS["0123456789*#".indexOf(key)]);
        }
    }

    private String number() {
        return ((TextView) host.find(R.id.dialNumberText)).getText().toString();
    }

    private void longClick(int id) {
        host.find(id).performLongClick();
        host.settle();
    }

    /** Types into the "Enter address" dialog and presses OK. */
    private void enterAddress(String address) {
        // The latest dialog must be the address prompt, which the title check confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.callTargetText), host.dialogTitle());
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void systemCall(String number) {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        host.app.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    private String refused() {
        return host.app.getString(R.string.error) + ": " + host.app.getString(R.string.callOpFailed) + ": license check refused";
    }

    /** Bob calls this account from another XIMSS session; returns once the app shows the ringing call. */
    private void ringFromBob(String callee) throws Exception {
        caller = ProntoHost.peer("bob", "bob-pw");
        caller.ring(callee);
        // callProvisioned on outleg1 shows the server has reached the app before the UI is
        // checked.
        caller.await("callProvisioned", "callLeg", "outleg1");
        host.waitFor("the incoming call", () -> host.top() instanceof CallLegActivity);
        // The screen must name the caller by display name and address.
        assertTrue(host.describe(), host.describe().startsWith("CallLegActivity: Pronto | Incoming call | Bob Baker | bob@pronto.example"));
    }

    /** The call has ended: the screen says so, then goes. */
    private void ended() throws Exception {
        host.waitFor("the end of the call", () -> host.find(R.id.callEndButtonSet).getVisibility() == View.VISIBLE);
        // The ended screen stays for a while, and 11 seconds of clock take it away.
        host.advance(11);
        assertFalse(host.top() instanceof CallLegActivity);
    }

    @Test
    public void dialledCallStopsAtTheLicence() throws Exception {
        login("dina");
        // the dial pad comes back after Settings -> Edit, and still shows the call's alert
        host.tab("call");
        host.tab("settings");
        // Opening Edit and finishing it returns to the tabs, with the dial pad shown again.
        host.click(R.id.edit_button);
        host.top().finish();
        host.settle();
        host.tab("call");
        host.click(R.id.dialCallButton);
        enterAddress("5551234");
        assertEquals(refused(), host.dialogText());
        host.top(MainActivity.class);
        // A refused dial leaves no calllog.txt in the account folder.
        assertFalse(new File(ProntoHost.server().getAccount("dina").folder, "calllog.txt").exists());
    }

    @Test
    public void numberPickedFromContactsIsCalled() throws Exception {
        start("pia");
        // The contact is put in the address book before login, so the contacts list shows it.
        Peer.addToBook("pia", "pw", "<vCard><FN><VALUE>Ula Urban</VALUE></FN><TEL><VALUE>5550177</VALUE></TEL></vCard>");
        host.login("pia", "pw");
        host.tab("call");
        host.click(R.id.dialGoContactsButton);
        host.waitFor("the contact", () -> host.describe().contains("Ula Urban"));
        host.clickItem(R.id.contacts_list, 0, false);
        // Picking the contact's number calls it, and the licence refuses that call.
        host.dialogItem("5550177");
        assertEquals(refused(), host.dialogText());
        host.top(MainActivity.class);
    }

    @Test
    public void dialPadEditsTheNumberAndStartsChats() throws Exception {
        login("kim");
        host.tab("call");
        keys("123*#");
        // Delete removes only the last character: "123*#" becomes "123*".
        host.click(R.id.dialDeleteButton);
        assertEquals("123*", number());
        // A long press on delete clears the number, and a long press on 0 enters '+'.
        longClick(R.id.dialDeleteButton);
        longClick(R.id.dial0Button);
        keys("4915112345");
        // The digits are grouped for display: "+4915112345" reads "+49 151 12 34 5".
        assertEquals("+49 151 12 34 5", number());
        host.click(R.id.dialGoContactsButton);
        assertEquals("telnum", host.top(ContactsActivity.class).getIntent().getStringExtra("com.dalnono.prontoapp.mode"));
        host.top().finish();
        host.settle();
        host.click(R.id.dialChatButton);
        // The chat ID holds the bare digits with the telnum domain, without the display spaces.
        assertEquals("+4915112345@telnum", host.top(ChatActivity.class).getIntent().getStringExtra("com.dalnono.prontoapp.chatID"));
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        login("rita");
        ringFromBob("rita");
        // the call's screen holds the proximity lock, which turns the screen off near the ear
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(proximity, "mFlags"));
        assertTrue(proximity.isHeld());
        host.click(R.id.callDecline);
        // Declining sends signal code 603 to the caller's leg.
        assertEquals("603", caller.await("callDisconnected", "callLeg", "outleg1").getAttribute("signalCode"));
        ended();
        assertFalse(proximity.isHeld());
    }

    @Test
    public void incomingCallGoesToVoicemail() throws Exception {
        login("vera");
        ringFromBob("vera");
        host.click(R.id.callRedirect);
        ((ViewGroup) host.find(R.id.action_buttons_set)).getChildAt(0).findViewById(R.id.action_item_button).performClick();
        host.settle();
        caller.await("callDisconnected", "callLeg", "outleg1");
        assertFalse(host.top() instanceof CallLegActivity);
        String log = new String(Files.readAllBytes(new File(ProntoHost.server().getAccount("vera").folder, "calllog.txt").toPath()));
        // The server logs the call as incoming from the caller with dialog app voicemail.
        assertTrue(log, log.endsWith("\tbob@pronto.example\tin\tvoicemail\n"));
    }

    @Test
    public void incomingCallIsRedirected() throws Exception {
        login("rex");
        carol = ProntoHost.peer("carol", "carol-pw");
        Element bind = carol.request("signalBind");
        // Binding signalling under a client ID lets carol's session receive calls.
        bind.setAttribute("clientID", "carol-phone");
        assertEquals(null, carol.send(bind));
        ringFromBob("rex");
        host.click(R.id.callRedirect);
        ((ViewGroup) host.find(R.id.action_buttons_set)).getChildAt(2).findViewById(R.id.action_item_button).performClick();
        host.settle();
        enterAddress("carol");
        // The caller's call now rings carol's session.
        carol.await("callIncoming", "peer", "bob@pronto.example");
        ended();
    }

    @Test
    public void acceptStopsAtTheLicenceUntilTheCallerHangsUp() throws Exception {
        login("alma");
        // the phone is locked when the call comes: the slider answers
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        ringFromBob("alma");
        View slider = host.find(R.id.callAcceptOrDeclineSlider);
        long now = SystemClock.uptimeMillis();
        // The touch goes down at x=1 and moves to the slider's last pixel, a full drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, 1, 0));
        host.settle();
        host.waitFor("the error", () -> host.dialogText() != null);
        // The answer is refused with "Not allowed".
        assertEquals(host.app.getString(R.string.error) + ": " + host.app.getString(R.string.callOpFailed) + ": Not allowed", host.dialogText());
        // After the failed answer, the call is still incoming.
        assertEquals(Call.State.INCOMING, Call.findIncoming().getState());
        Element kill = caller.request("callKill");
        kill.setAttribute("callLeg", "outleg1");
        // The caller kills its own leg, which ends the call in the app.
        assertEquals(null, caller.send(kill));
        ended();
    }

    @Test
    public void callChooserFollowsTheSetting() throws Exception {
        start("cleo");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefs_gsm_trap_mode", "pronto").commit();
        // The mode takes effect only through applyProntoDialerIntegrationMode, after the
        // preference is written.
        AppSettings.applyProntoDialerIntegrationMode();
        systemCall("5550001");
        // With no login yet, the CALL intent opens LoginActivity with the number in the callTo
        // extra.
        assertEquals("5550001", host.top(LoginActivity.class).getIntent().getStringExtra(MainActivity.Extra.callTo));
        host.login("cleo", "pw");
        // After login, the pending call to that number runs and the licence refuses it.
        host.waitFor("the error", () -> refused().equals(host.dialogText()));
        Dialog first = ShadowDialog.getLatestDialog();
        systemCall("5550002");
        // logged in, the chooser calls at once; finishing, it takes the alert it got with it
        assertNotSame(first, ShadowDialog.getLatestDialog());
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(refused(), alert.getTitle() + ": " + alert.getMessage());
        host.top(MainActivity.class);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefs_gsm_trap_mode", "pstn").commit();
        AppSettings.applyProntoDialerIntegrationMode();
        // In pstn mode the app hands the CALL intent on, and it shows up as the last started
        // intent.
        systemCall("5550003");
        String shown = host.getShown().get(host.getShown().size() - 1);
        assertTrue(shown, shown.startsWith("tel:5550003#Intent;action=android.intent.action.CALL;"));
    }

    @Test
    public void callChooserAfterLogoutStartsTheAppAgain() throws Exception {
        login("lena");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefs_gsm_trap_mode", "pronto").commit();
        AppSettings.applyProntoDialerIntegrationMode();
        // Logging out after enabling the mode means the next system call must start the app again
        // through login.
        host.logout();
        systemCall("5550004");
        assertEquals("5550004", host.top(LoginActivity.class).getIntent().getStringExtra(MainActivity.Extra.callTo));
        host.login("lena", "pw");
        host.waitFor("the error", () -> refused().equals(host.dialogText()));
    }
}
