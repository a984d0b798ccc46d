/*
 * Reads and writes the app's settings in the default SharedPreferences of the application context,
 * all through static methods. Each setter commits at once, so a getter called right after reads
 * the new value. Each getter supplies its own default for a key that was never stored, and that
 * default decides the app's behaviour on a fresh install. Besides plain values, the class derives
 * a per-account hash, keeps a device id, broadcasts group-filter changes, toggles the
 * call-interception activity, applies the saved volume to the media plugin and reads asset files.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnono.media.Plugin;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.MD5;
import com.dalnono.prontoapp.android.view.ProntoApplication;
import com.dalnono.prontoapp.android.view.telephony.OutgoingCallChooserActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * The application settings: the login data, the state kept between sessions and the
 * preferences edited by SystemSettingsActivity, all in the default SharedPreferences.
 */
public class AppSettings {
    /**
     * The application instance serves as the context, so these methods work from services and
     * receivers that have no activity at hand.
     */
    private static Context getContext() {
        return ProntoApplication.getInstance();
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * commit() writes synchronously on the calling thread; the String setters share this helper.
     */
    private static void put(String theKey, String theValue) {
        getPrefs().edit().putString(theKey, theValue).commit();
    }

    // login data

    public static void setLoginData(String server, boolean secure, String user, String password) {
        // One editor carries all four values, so they are written in a single commit rather than
        // four.
        getPrefs().edit().putString("cgp.server", server).putBoolean("cgp.secure", secure)
                .putString("cgp.user", user).putString("cgp.password", password).commit();
    }

    public static String getServerAddress() {
        // An empty string means no server was ever stored; the user name and password getters
        // below work the same way.
        return getPrefs().getString("cgp.server", "");
    }

    public static void setServerAddress(String server) {
        put("cgp.server", server);
    }

    public static boolean getSecureMode() {
        return getPrefs().getBoolean("cgp.secure", false);
    }

    public static void setSecureMode(boolean secure) {
        getPrefs().edit().putBoolean("cgp.secure", secure).commit();
    }

    public static String getUserName() {
        return getPrefs().getString("cgp.user", "");
    }

    public static String getPassword() {
        return getPrefs().getString("cgp.password", "");
    }

    public static boolean getAutoLogin() {
        return getPrefs().getBoolean("cgp.autoLogin", false);
    }

    public static void setAutoLogin(boolean autoLogin) {
        getPrefs().edit().putBoolean("cgp.autoLogin", autoLogin).commit();
    }

    // the session parameters

    // makes sure this device has its own id, generated once and kept
    public static void initParams() {
        // An id is generated only when none is stored or it is empty, so repeated calls keep the
        // first one; a new id appears only after the preferences are cleared.
        if (TextUtils.isEmpty(getDeviceID())) {
            put("cgp.deviceID", UUID.randomUUID().toString());
        }
    }

    public static String getDeviceID() {
        return getPrefs().getString("cgp.deviceID", "");
    }

    // the local database holds the data of one account on one server only
    private static String getServerParamHash(String server, String login) {
        // Both parts are lower-cased, so "Host" with "User" gives the same hash as "host" with
        // "user"; the slash keeps pairs apart, so "ab"+"c" hashes "ab/c" and "a"+"bc" hashes
        // "a/bc".
        return MD5.md5(server.toLowerCase() + '/' + login.toLowerCase());
    }

    public static boolean validateServerParamHash(String server, String login) {
        // True only when setServerParamHash stored the hash of the same server and login, case
        // aside, so a different account or server is detected.
        return getServerParamHash(server, login).equals(getPrefs().getString("cgp.serverParamHash", ""));
    }

    public static void setServerParamHash(String server, String login) {
        put("cgp.serverParamHash", getServerParamHash(server, login));
    }

    public static String getSyncID() {
        // "0" is returned until a sync id is stored, and again after clearSyncID removes the key.
        return getPrefs().getString("cgp.syncID", "0");
    }

    public static void setSyncID(String syncID) {
        put("cgp.syncID", syncID);
    }

    public static void clearSyncID() {
        getPrefs().edit().remove("cgp.syncID").commit();
    }

    // own presence and status

    public static String getMyPresense(String defaultPresence) {
        String presence = getPrefs().getString("cgp.presence", "");
        // A stored empty presence counts as unset, so the caller's default is returned for it as
        // well.
        return TextUtils.isEmpty(presence) ? defaultPresence : presence;
    }

    public static void setMyPresense(String presence) {
        put("cgp.presence", presence);
    }

    public static String getMyStatus() {
        return getPrefs().getString("cgp.status", "");
    }

    public static void setMyStatus(String status) {
        put("cgp.status", status);
    }

    public static String[] getCustomStatuses() {
        String statuses = getPrefs().getString("cgp.customStatuses", "");
        // The statuses are kept as one newline-joined string; splitting an empty string would give
        // one empty entry, hence the explicit zero-length array.
        return statuses.length() == 0 ? new String[0] : statuses.split("\n");
    }

    public static void appendCustomStatus(String status) {
        String statuses = getPrefs().getString("cgp.customStatuses", "");
        // Appends without checking for duplicates; "a" then "b" stores "a\nb", and a status that
        // itself contains a newline comes back from getCustomStatuses as several entries.
        put("cgp.customStatuses", statuses.length() == 0 ? status : statuses + "\n" + status);
    }

    // contacts view

    public static CGPContact.GroupFilter getCurrentGroupFilter() {
        return getCurrentGroupFilter(getContext());
    }

    public static CGPContact.GroupFilter getCurrentGroupFilter(Context ctx) {
        // valueOf throws IllegalArgumentException if the stored text names no GroupFilter
        // constant; with nothing stored the result is ALL_CONTACTS.
        return CGPContact.GroupFilter.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("cgp.groupFilter", CGPContact.GroupFilter.ALL_CONTACTS.name()));
    }

    public static void setCurrentGroupFilter(CGPContact.GroupFilter filter) {
        // The value is committed before the broadcast, so receivers that call
        // getCurrentGroupFilter see the new filter.
        put("cgp.groupFilter", filter.name());
        getContext().sendBroadcast(new Intent(Core.Broadcast.contactsGroupChanged));
    }

    public static String getContactsUserFilter(CGPContact.GroupFilter filter) {
        // Each group filter keeps its own search text, e.g. under "cgp.userFilter.ALL_CONTACTS"
        // for ALL_CONTACTS.
        return getPrefs().getString("cgp.userFilter." + filter.name(), "");
    }

    public static void setContactsUserFilter(Context ctx, CGPContact.GroupFilter filter, String text) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cgp.userFilter." + filter.name(), text).commit();
    }

    public static String getStringPreference(Context ctx, String theKey, String theDefaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(theKey, theDefaultValue);
    }

    public static void setPreference(String theKey, String theValue) {
        put(theKey, theValue);
    }

    // the features of this build

    public static boolean isChatDisabled() {
        // Until these keys are stored, the defaults leave chat on, file transfer on, sending files
        // from chat on and forced calls off.
        return getPrefs().getBoolean("cgp.chatDisabled", false);
    }

    public static boolean isFilesAllow() {
        return getPrefs().getBoolean("cgp.filesAllow", true);
    }

    public static boolean isSendFileFromChat() {
        return getPrefs().getBoolean("cgp.sendFileFromChat", true);
    }

    public static boolean isForceCall() {
        return getPrefs().getBoolean("cgp.forceCall", false);
    }

    // the settings edited by SystemSettingsActivity

    public static boolean isShowErrorDetails() {
        return getPrefs().getBoolean("prefs_show_error_details", false);
    }

    public static boolean isSendCrashLog() {
        return getPrefs().getBoolean("prefs_send_crashlogs", false);
    }

    public static String getDTMFSendMethod() {
        // "signal" is the DTMF method when the setting was never chosen.
        return getPrefs().getString("prefs_dtmf_send_method", "signal");
    }

    public static String getMyPseudoPSTNNumber() {
        return getPrefs().getString("prefs_my_phone_number", "");
    }

    public static void setMyPseudoPSTNNumber(String number) {
        put("prefs_my_phone_number", number);
    }

    public static void applyPluginSoundVolume() {
        try {
            // Without a saved value the plugin's default amplification is applied again. Any
            // failure, including a value stored with another type, is logged rather than thrown.
            Plugin.SetVolumeAmplification(getPrefs().getFloat("prefs_sound_volume", (float) Plugin.VolumeAmplification_Default));
        } catch (Exception err) {
            DebugLog.err("failed to set the sound volume", err);
        }
    }

    // phone calls are intercepted by OutgoingCallChooserActivity only when it is enabled
    public static void applyProntoDialerIntegrationMode() {
        // Only the value "pronto" turns interception on; the default "pstn" and any other value
        // disable the activity.
        boolean intercept = "pronto".equals(getPrefs().getString("prefs_gsm_trap_mode", "pstn"));
        // The manifest component is switched on or off as a whole; DONT_KILL_APP keeps the app's
        // process running through the change.
        getContext().getPackageManager().setComponentEnabledSetting(
                new ComponentName(getContext(), OutgoingCallChooserActivity.class),
                intercept ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads at most maxBytes bytes of an asset. On any error the bytes read so far are returned;
     * the result is an empty array when the asset cannot be opened or maxBytes is zero or less.
     */
    public static byte[] readBinaryFileFromAssets(String fileName, int maxBytes) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            InputStream input = getContext().getAssets().open(fileName);
            byte[] buffer = new byte[4096];
            int count;
            // Each read is capped at the bytes still allowed, so the result never exceeds
            // maxBytes. With maxBytes 10000 the reads take 4096, 4096 and 1808 bytes, and then the
            // size check stops the loop; a read returning -1 at the end of the asset stops it
            // earlier.
            while (data.size() < maxBytes && (count = input.read(buffer, 0, Math.min(buffer.length, maxBytes - data.size()))) > 0) {
                data.write(buffer, 0, count);
            }
            input.close();
        } catch (Exception err) {
            DebugLog.err("failed to read asset " + fileName, err);
        }
        return data.toByteArray();
    }
}
