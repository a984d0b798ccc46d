/*
 * Drives the app's screens through ProntoHost. The crash log test turns the send-crashlogs
 * preference on from the settings tab and restarts the app. It then sends a report from the login
 * menu, which stays empty until the preference is on. The web view test opens a URL and checks the
 * page activity's title and loaded address.
 */
package com.dalnono.prontoapp.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.WebViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashlogAndWebViewTest {
    private ProntoHost host;

    @Before
    public void start() {
        host = new ProntoHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void crashLogIsSentFromTheLoginMenuOnceTheSettingIsOn() throws Exception {
        LoginActivity login = (LoginActivity) host.launch();
        // Before the setting is on, the login screen offers no menu.
        assertFalse(login.onCreateOptionsMenu(new RoboMenu(login)));
        host.login("alice", "alice-pw");
        host.tab("settings");
        host.click(R.id.edit_button);
        host.clickPreference(R.string.prefsSendCrashlogs);
        // Closing and launching again shows that the setting outlives the session and reaches the
        // login screen.
        host.close();
        host.launch();
        host.menu(R.id.loginMenuReport);
        host.top(CrashlogActivity.class);
        host.type(R.id.crashintro, "it hung on login");
        host.click(R.id.crashsend);
        // Sending is done once the sent notice is the latest toast.
        host.waitFor("the sent notice", () -> host.app.getString(R.string.crashlogs_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
        host.top(LoginActivity.class);
        // The last shown entry is the send intent written as a URI, and parseUri with no flags
        // rebuilds it.
        Intent send = Intent.parseUri(host.getShown().get(host.getShown().size() - 1), 0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("it hung on login\n"));
    }

    @Test
    public void openURLShowsThePageUnderItsTitle() {
        WebViewManager.openURL(host.launch(), "http://127.0.0.1/feedback", "Feedback");
        // openURL only asks for the activity, which is on top once the host settles.
        host.settle();
        WebViewActivity page = host.top(WebViewActivity.class);
        assertEquals("Feedback", page.getTitle());
        assertEquals("http://127.0.0.1/feedback", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
