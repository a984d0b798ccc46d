package com.dalnono.prontoapp.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private ProntoHost host;

    @Before
    public void start() throws Exception {
        host = new ProntoHost();
        // the user's setting that adds the server's text to the error alerts
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefs_show_error_details", true).commit();
        host.launch();
        // the server typed, the login screen asks it for its features: it takes signups
        host.type(R.id.login_server, ProntoHost.serverAddress());
        // The Sign up button appears only after the server's feature reply, so it is waited for.
        host.waitFor("the Sign up button", () -> host.find(R.id.signup).isShown());
        host.click(R.id.signup);
        host.top(SignupActivity.class);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * All four fields are filled, even with empty strings, so values from an earlier call never
     * linger.
     */
    private void signup(String user, String realName, String password1, String password2) {
        host.type(R.id.signup_username, user);
        host.type(R.id.signup_realname, realName);
        host.type(R.id.signup_pass1, password1);
        host.type(R.id.signup_pass2, password2);
        host.click(R.id.sign_up_button);
    }

    @Test
    public void signupLogsInAsTheNewAccount() throws Exception {
        signup("otto", "Otto Orr", "blue harbor 9", "blue harbor 9");
        host.waitFor("the login", () -> host.top() instanceof MainActivity);
        assertEquals("otto@pronto.example", Core.getMyEMail());
        // The real name is stored on the server account, and the new password works for a later
        // login.
        assertEquals("Otto Orr", ProntoHost.server().getAccount("otto").realName);
        host.logout();
        assertTrue(host.login("otto", "blue harbor 9") instanceof MainActivity);
    }

    @Test
    public void serverThatCannotBeReachedHidesSignup() throws Exception {
        // Closing the signup screen returns to login. Port 1 on loopback is expected to refuse, so
        // the button hides.
        host.top().finish();
        host.settle();
        host.type(R.id.login_server, "127.0.0.1:1");
        host.waitFor("the Sign up button hidden", () -> !host.find(R.id.signup).isShown());
    }

    @Test
    public void eachFieldErrorShowsItsOwnAlert() throws Exception {
        // Each call has one bad field and gets its own alert, and a space makes the name invalid.
        // None of these creates an account.
        signup("", "Eve East", "eve-pw", "eve-pw");
        assertEquals("Error: Enter a user name", host.dialogText());
        signup("eve", "", "eve-pw", "eve-pw");
        assertEquals("Error: Enter your real name", host.dialogText());
        signup("eve", "Eve East", "", "");
        assertEquals("Error: Enter a password", host.dialogText());
        signup("e ve", "Eve East", "eve-pw", "eve-pw");
        assertEquals("Error: Invalid user name", host.dialogText());
        signup("eve", "Eve East", "eve-pw", "eve-pX");
        assertEquals("Error: The passwords do not match", host.dialogText());
        host.top(SignupActivity.class);
        assertNull(ProntoHost.server().getAccount("eve"));
    }

    @Test
    public void takenNameIsRefused() throws Exception {
        signup("bob", "Another Bob", "other-pw", "other-pw");
        // The refusal comes from the server asynchronously, so the dialog is waited for. The
        // existing account keeps its password.
        host.waitFor("the refusal", () -> "Error".equals(host.dialogTitle()));
        assertEquals("Error: Account creation failed: account already exists", host.dialogText());
        host.top(SignupActivity.class);
        assertEquals("bob-pw", ProntoHost.server().getAccount("bob").password);
    }
}
