/*
 * Robolectric tests of the login flow, driven through a ProntoHost harness: a successful login,
 * checks on empty fields, refusals from the server, logout, and auto-login on a fresh start. start
 * gives each test a new host and registers one receiver that records the app's error and
 * contacts-sync broadcasts in received; stop closes the host afterward. The checks combine the
 * screen text from describe and dialogText, the app's static state in Core and AppSettings, the
 * server's session list, and DebugLog output captured by ShadowLog.
 */
package com.dalnono.prontoapp.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Created again before each test and closed after it; every test reaches both the app and the
     * server through it.
     */
    private ProntoHost host;

    // the app's error texts and contacts-sync states as the screens get them
    private final List<String> received = new ArrayList<String>();

    @Before
    public void start() {
        host = new ProntoHost();
        // One filter carries both actions, so the single receiver sees both kinds of broadcast in
        // the order they are sent.
        IntentFilter filter = new IntentFilter(Core.Broadcast.error);
        filter.addAction(Core.Broadcast.contactsSync);
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // An error broadcast is stored as its text and a sync broadcast as "sync " plus
                // its mode extra, so mode true becomes "sync true"; loginOpensTheTabs compares the
                // list's toString against these forms.
                received.add(Core.Broadcast.error.equals(intent.getAction())
                        ? intent.getStringExtra(Core.Extra.errorText) : "sync " + intent.getStringExtra(Core.Extra.mode));
            }
        }, filter);
        // the user's setting that adds the server's text to the error alerts
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefs_show_error_details", true).commit();
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * True when any line logged under DebugLog.TAG contains the text; ShadowLog holds what the app
     * logged during the test.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLog.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginOpensTheTabs() throws Exception {
        assertTrue(host.login("alice", "alice-pw") instanceof MainActivity);
        assertTrue(host.describe(), host.describe().endsWith("Contacts | Chats | Call | Recent | Settings"));
        assertEquals("alice@pronto.example", Core.getMyEMail());
        assertTrue(AppSettings.getAutoLogin());
        assertEquals("Pronto: Online", host.notification(1));
        // what the login sends is answered: the contacts sync and the voicemail browse end
        host.waitFor("the login's requests", () -> received.contains("sync false") && logged("<folderBrowse> completed"));
        // The exact order is checked: the error broadcast, then the sync starting (true) and
        // ending (false); any other order or any extra broadcast fails.
        assertEquals("[license check refused, sync true, sync false]", received.toString());
        // Although an error text was broadcast, no dialog is left open after the login.
        assertEquals(null, host.dialogText());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        host.launch();
        host.type(R.id.login_server, "");
        host.type(R.id.login_username, "alice");
        host.type(R.id.login_password, "alice-pw");
        host.click(R.id.loginButton);
        // The empty server field is reported even though the user name and password are filled.
        assertEquals("Error: Enter the server name", host.dialogText());
        host.type(R.id.login_server, ProntoHost.serverAddress());
        host.type(R.id.login_password, "");
        host.click(R.id.loginButton);
        assertEquals("Error: Enter the user name and password", host.dialogText());
        // Neither refused attempt may leave a login running.
        assertFalse(Core.isLoginInProgress());
    }

    @Test
    public void serverRefusalsTurnAutoLoginOff() throws Exception {
        // Turned on before each attempt, so each refusal is seen to switch it off.
        AppSettings.setAutoLogin(true);
        host.login("alice", "wrong");
        assertEquals("Error: Login failed: incorrect password or account name", host.dialogText());
        assertFalse(AppSettings.getAutoLogin());
        AppSettings.setAutoLogin(true);
        host.login("carol", "carol-pw");
        assertEquals("Error: Login failed: Mobile access is disabled for this account", host.dialogText());
        assertFalse(AppSettings.getAutoLogin());
        // A refused account stays on the login screen and has no session on the server.
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(ProntoHost.server().getSessions(ProntoHost.server().getAccount("carol")).isEmpty());
    }

    @Test
    public void logoutClosesTheSessionAndTheScreens() throws Exception {
        host.login("alice", "alice-pw");
        host.logout();
        assertTrue(ProntoHost.server().getSessions(ProntoHost.server().getAccount("alice")).isEmpty());
        assertEquals("Pronto: Offline", host.notification(1));
        // After a logout, a restart shows the login screen instead of logging in again, unlike
        // freshStartLogsInByItself.
        host.restartApp();
        assertTrue(host.launch() instanceof LoginActivity);
        assertFalse(Core.isLoginInProgress());
    }

    @Test
    public void freshStartLogsInByItself() throws Exception {
        host.login("bob", "bob-pw");
        // The successful login leaves auto-login on, as loginOpensTheTabs checks, so the launch
        // after the restart logs in with nothing typed.
        host.restartApp();
        host.launch();
        host.waitFor("the auto-login", () -> host.top() instanceof MainActivity);
        assertEquals("bob@pronto.example", Core.getMyEMail());
        // After the second login, bob has only one session on the server.
        assertEquals(1, ProntoHost.server().getSessions(ProntoHost.server().getAccount("bob")).size());
    }
}
