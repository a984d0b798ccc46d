/*
 * Checks AppSettings under Robolectric, which gives each test a fresh application and default
 * preferences, so every test starts from unset values. Each test makes a static AppSettings call
 * and reads the effect back where the app would see it. That is the stored login hash, the shadow
 * application's broadcast list, the package manager's component state, or the returned bytes.
 */
package com.dalnono.prontoapp.android.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.view.telephony.OutgoingCallChooserActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void localDataBelongsToOneServerAndLogin() {
        // Nothing is stored yet, so no pair matches. After the set, matching ignores case in both
        // server and login, but a change to either one fails.
        assertFalse(AppSettings.validateServerParamHash("mail.example.com", "bob"));
        AppSettings.setServerParamHash("mail.example.com", "bob");
        assertTrue(AppSettings.validateServerParamHash("Mail.Example.COM", "Bob"));
        assertFalse(AppSettings.validateServerParamHash("mail.example.com", "alice"));
        assertFalse(AppSettings.validateServerParamHash("other.example.com", "bob"));
    }

    @Test
    public void groupFilterDefaultsToAllAndItsChangeIsBroadcast() {
        assertEquals(CGPContact.GroupFilter.ALL_CONTACTS, AppSettings.getCurrentGroupFilter());
        AppSettings.setCurrentGroupFilter(CGPContact.GroupFilter.ROSTER);
        assertEquals(CGPContact.GroupFilter.ROSTER, AppSettings.getCurrentGroupFilter());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, since others may be sent before it.
        assertEquals(Core.Broadcast.contactsGroupChanged, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void phoneCallsAreInterceptedOnlyWhenSetSo() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chooser = new ComponentName(app, OutgoingCallChooserActivity.class);
        AppSettings.applyProntoDialerIntegrationMode();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(chooser));
        // commit() writes at once, so the second apply reads the new mode. Without this
        // preference, the chooser stays disabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_gsm_trap_mode", "pronto").commit();
        AppSettings.applyProntoDialerIntegrationMode();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(chooser));
    }

    @Test
    public void assetIsReadUpToTheLimitAndMissingOneIsEmpty() {
        // The asset holds at least 100 bytes, so the limit cuts it to exactly 100. A missing asset
        // gives an empty array, not null.
        assertEquals(100, AppSettings.readBinaryFileFromAssets("disconnect.wav", 100).length);
        assertEquals(0, AppSettings.readBinaryFileFromAssets("no-such.wav", 100).length);
    }
}
