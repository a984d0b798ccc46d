/*
 * Robolectric tests of the Settings tab and the SystemSettingsActivity preferences opened from it.
 * Each test gets a fresh ProntoHost in start() and closes it in stop(). openSettingsTab adds the
 * account only if the shared server lacks it, then logs in and switches tab. The tests check
 * effects directly in what the preferences reach: shared preferences, Plugin, Core, AppSettings
 * and the package manager.
 */
package com.dalnono.prontoapp.android.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnono.media.Plugin;
import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.telephony.OutgoingCallChooserActivity;
import com.dalnono.ximss.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsActivityTest {
    private ProntoHost host;

    @Before
    public void start() {
        host = new ProntoHost();
    }

    @After
    public void stop() {
        host.close();
    }

    /** Logs in as a new account (one per test) and opens the Settings tab. */
    private void openSettingsTab(String user) throws Exception {
        // The guard keeps a second call for the same user from adding the account again.
        if (ProntoHost.server().getAccount(user) == null) {
            ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "Tester " + user);
        }
        host.login(user, user + "-pw");
        host.tab("settings");
    }

    @Test
    public void settingsTabShowsMyNameAndPhoto() throws Exception {
        ProntoHost.server().addAccount("dora", "dora-pw", "MobilePronto", "Dora Dale");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 120 by 120 RGB image is encoded as PNG bytes.
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        // The vCard 3.0 carries the photo inline as base64 and is written to profile.vcf before
        // login, so the app finds it when it loads the profile.
        Files.write(new File(ProntoHost.server().getAccount("dora").folder, "profile.vcf").toPath(),
                ("BEGIN:VCARD\nVERSION:3.0\nFN:Dora Dale\nPHOTO;ENCODING=b;TYPE=PNG:"
                        + Base64.getEncoder().encodeToString(png.toByteArray()) + "\nEND:VCARD\n").getBytes("UTF-8"));
        openSettingsTab("dora");
        assertEquals("Dora Dale", ((TextView) host.find(R.id.settings_name)).getText().toString());
        // the profile's 120-pixel photo, scaled down for the 60-pixel slot
        assertEquals(60, ((BitmapDrawable) ((ImageView) host.find(R.id.contactImage)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editedSettingsTakeEffectAtOnce() throws Exception {
        openSettingsTab("erin");
        host.click(R.id.edit_button);
        host.top(SystemSettingsActivity.class);
        host.clickPreference(R.string.prefsAECTitle);
        host.dialogItem("Speakerphone");
        // Core.setAECMMode reads it at the next call (the refused licence keeps it from the engine here)
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(host.app).getString("prefs_aecm_mode", null));
        ((SeekBar) host.find(R.id.seekBarPref)).setProgress(89);
        // Progress 89 must reach the plugin's amplification as 9.0 at once, without a login.
        assertEquals(9.0, Plugin.GetVolumeAmplification(), 0);
        host.clickPreference(R.string.prefsCallOutTitle);
        host.dialogItem("Place them with Pronto");
        // Choosing to place calls with the app enables the chooser activity, so the system's CALL
        // intents reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host.app, OutgoingCallChooserActivity.class)));
        host.clickPreference(R.string.prefsMyTelephonTitle);
        host.dialogInput("+15550100");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("+15550100", Core.getMyGSMNumber());
        host.clickPreference(R.string.dtmfSendMethod);
        host.dialogItem("In the media");
        assertEquals("media", AppSettings.getDTMFSendMethod());
    }

    @Test
    public void stunAndErrorDetailsTakeEffectAtTheNextLogin() throws Exception {
        openSettingsTab("gus");
        host.click(R.id.edit_button);
        // Each click toggles its preference; the second turns on error details used at the next
        // login.
        host.clickPreference(R.string.prefsSTUNTitle);
        host.clickPreference(R.string.applicationDebug);
        // The plugin keeps its current STUN value until the next login.
        assertFalse(Plugin.getUseStun());
        host.close();
        host.login("gus", "wrong");
        // The alert now carries the login failure's reason.
        assertEquals("Error: Login failed: incorrect password or account name", host.dialogText());
        host.login("gus", "gus-pw");
        // The successful login applies the STUN setting to the plugin.
        assertTrue(Plugin.getUseStun());
    }

    @Test
    public void versionInfoShowsTheThreeVersions() throws Exception {
        openSettingsTab("fay");
        host.click(R.id.edit_button);
        host.clickPreference(R.string.prefsVersionInfoTitle);
        VersionInfoActivity info = host.top(VersionInfoActivity.class);
        // The app's summary is compared as a literal string.
        assertEquals("1.0 (1)", info.findPreference("vinfo_pronto").getSummary());
        // The other two summaries must equal what the XIMSS library and the plugin report.
        assertEquals(Session.getVersion(), info.findPreference("vinfo_ximss").getSummary());
        assertEquals(Plugin.getVersion(), info.findPreference("vinfo_plugin").getSummary());
    }
}
