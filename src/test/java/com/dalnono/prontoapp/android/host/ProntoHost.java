package com.dalnono.prontoapp.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.media.Plugin;
import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.LoginActivity;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.stubs.ximss.XimssServer;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, which Android plays on a device and Robolectric plays here: it creates
 * the Core service when the app starts it and hands its binder to bindService, launches the
 * launcher activity, follows the activities the app starts and finishes (with their results),
 * and shows what the screen holds. The XIMSS stand-in is started on 127.0.0.1 unless
 * -Dpronto.server names a running server.
 */
public class ProntoHost {
    private static XimssServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Core> core;
    private final List<Screen> screens = new ArrayList<Screen>();
    private final List<String> shown = new ArrayList<String>();

    private static class Screen {
        ActivityController<? extends Activity> controller;
        /**
         * -1 for a screen whose result nobody asked for, as from launch.
         */
        int requestCode;
        /** The activity that asked for this screen's result. */
        Activity caller;
    }

    /** The server address to log in to: -Dpronto.server, else the stand-in started here. */
    public static synchronized String serverAddress() throws Exception {
        String given = System.getProperty("pronto.server");
        // An empty property counts as unset.
        if (given != null && given.length() > 0) {
            return given;
        }
        return "127.0.0.1:" + server().getPort();
    }

    /** The XIMSS stand-in of this JVM, started on a free port with a new data folder. */
    public static synchronized XimssServer server() throws Exception {
        if (server == null) {
            File data = Files.createTempDirectory("ximss-data").toFile();
            // Port 0 lets it take a free port; serverAddress reads back the one it got.
            server = new XimssServer(0, data);
        }
        return server;
    }

    public ProntoHost() {
        // Any value, even empty, turns on logging to stdout.
        if (System.getProperty("pronto.log") != null) {
            ShadowLog.stream = System.out;
        }
        // what a device's media framework knows of every sound: it plays, briefly (one streamed
        // over http as long as its WAV data says)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(streamedDuration(source), 0);
                // at its end Robolectric starts a looping sound over twice (the events double with
                // each loop, and the clock's advance never ends): here it starts over once, as on a device
                info.events.clear();
                info.scheduleEventAtOffset(info.duration, new ShadowMediaPlayer.MediaEvent() {
                    public void run(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                        if (player.isLooping()) {
                            shadow.setCurrentPosition(0);
                            shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                        }
                    }
                });
                return info;
            }
        });
        // the setting that points the media plugin at this machine's own address
        // (otherwise it asks the route to a fixed outside address)
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // With several non-loopback IPv4 addresses, the last one found wins.
                        Plugin.setLocalIP(address.getHostAddress());
                    }
                }
            }
        } catch (Exception err) {
            throw new AssertionError(err);
        }
        // the phone's contacts, which a device's contacts provider keeps
        HostContacts.register();
        // Core is started here as the app starts it, before any screen.
        startCore();
    }

    /** The length in ms of a WAV streamed over http (read as a player does), 20 for any other sound. */
    private static int streamedDuration(DataSource source) {
        String uri = ReflectionHelpers.getField(source, "dataSource");
        // The "http" prefix matches https too.
        if (!uri.startsWith("http")) {
            return 20;
        }
        try (InputStream in = new URL(uri).openStream()) {
            // Reads the canonical 44-byte WAV header: byte rate at offset 28, data size at 40.
            // Example: 16000 data bytes at 8000 bytes/s gives 2000 ms. The long keeps a large data
            // size times 1000 from overflowing int.
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        } catch (Exception err) {
            throw new AssertionError("cannot play " + uri, err);
        }
    }

    /** Android creates the service that the app starts (ProntoApplication). */
    public void startCore() {
        createCore().startCommand(0, 1);
        settle();
    }

    /** Android creates the service that the app starts or binds to, and hands its binder to bindService. */
    private ServiceController<Core> createCore() {
        Intent intent = new Intent(app, Core.class);
        core = Robolectric.buildService(Core.class, intent).create();
        // Every bindService for Core from now on receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Core.class), core.get().onBind(intent));
        return core;
    }

    public Core getCore() {
        return core == null ? null : core.get();
    }

    /** The service goes away once it stopped itself and no activity is left bound to it. */
    public void stopCore() {
        if (core != null) {
            core.destroy();
            core = null;
        }
    }

    /**
     * A fresh start of the app, as after its process was ended: on a device the process takes its
     * screens, service and session with it, and the saved settings stay. Here the app's statics
     * outlive that, so the session is ended through the app (Core.logout, which also clears the
     * saved auto-login flag: it is put back as the process left it), then the service starts anew.
     */
    public void restartApp() {
        // Read before close, because Core.logout clears it.
        boolean autoLogin = AppSettings.getAutoLogin();
        close();
        AppSettings.setAutoLogin(autoLogin);
        startCore();
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        if (core == null) {
            startCore();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launched without a request code or caller, so no result is delivered.
        startScreen(launcher, -1, null);
        settle();
        return top();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            throw new AssertionError("on screen: " + activity + ", expected " + type.getSimpleName());
        }
        return (T) activity;
    }

    /** The activities on the back stack, bottom first. */
    public List<Activity> activities() {
        List<Activity> result = new ArrayList<Activity>();
        for (Screen screen : screens) {
            result.add(screen.controller.get());
        }
        return result;
    }

    /** The intents the app handed to activities of other apps (the system's viewers, senders, ...). */
    public List<String> getShown() {
        return shown;
    }

    /** Runs the main thread's queue and follows what the app started and finished. */
    public void settle() {
        // At most 50 rounds, so an app that keeps starting screens cannot hang a test. Each
        // started screen gets a new round, since its creation may post or start more.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                // Robolectric records the start in both lists, so both are drained to keep it from
                // being taken again.
                shadowOf(app).getNextStartedActivity();
                startScreen(next.intent, next.requestCode, HostShadowInstrumentation.takeCaller(next.intent));
                continue;
            }
            // Stops once a round neither starts nor finishes a screen.
            if (!finishScreens()) {
                break;
            }
        }
        // The service goes only after it stopped itself and no screen is left.
        if (core != null && shadowOf(core.get()).isStoppedBySelf() && screens.isEmpty()) {
            stopCore();
        }
    }

    /** Waits (running the main thread) until the condition holds; the app's server work runs on other threads. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s, checking every 20 ms plus the settle time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen shows these texts in this order. */
    public void waitForTexts(final String... texts) throws Exception {
        waitFor(String.join(", ", texts), new Callable<Boolean>() {
            public Boolean call() {
                int at = 0;
                for (String text : texts) {
                    // Each search starts after the previous match, so the texts must appear in
                    // this order without overlapping.
                    at = describe().indexOf(text, at);
                    if (at < 0) {
                        return false;
                    }
                    at += text.length();
                }
                return true;
            }
        });
    }

    /** Switches MainActivity (on top) to the tab with this tag, as a tap on its indicator does. */
    public void tab(String tag) {
        ((TabActivity) top()).getTabHost().setCurrentTabByTag(tag);
        settle();
    }

    /** Lets the main thread's clock run, for what the app posts with a delay. */
    public void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private void startScreen(Intent intent, int requestCode, Activity caller) {
        ComponentName component = intent.getComponent();
        // An implicit intent, or one naming another app, is resolved. Only a match in this app
        // opens a screen.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    // the system's chooser hands its intent on to the app the user picks
                    intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                // Stored as toUri(0), the chooser's inner intent in place of the chooser.
                shown.add(intent.toUri(0));
                System.out.println("[system] " + intent.toUri(0));
                return;
            }
            component = new ComponentName(info.packageName, info.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException err) {
            throw new AssertionError(err);
        }
        // Finishes every screen above the topmost instance of this class and gives that one the
        // intent; no new screen is made. Without such a screen the start proceeds as usual.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (type.isInstance(screens.get(i).controller.get())) {
                    for (int j = screens.size() - 1; j > i; j--) {
                        screens.get(j).controller.get().finish();
                    }
                    // Each finished top brings the one below back through restart and resume,
                    // ending with the one found.
                    finishScreens();
                    screens.get(i).controller.newIntent(intent);
                    return;
                }
            }
        }
        Activity below = top();
        // singleTop applies only when the same class is already on top.
        if (below != null && below.getClass() == type && isSingleTop(component)) {
            screens.get(screens.size() - 1).controller.newIntent(intent);
            return;
        }
        Screen screen = new Screen();
        screen.requestCode = requestCode;
        screen.caller = caller;
        if (below != null) {
            // Pauses the old top before the new screen is created and stops it only after the new
            // one is set up, as on a device.
            screens.get(screens.size() - 1).controller.pause();
        }
        if (core == null) {
            // each screen binds to Core with BIND_AUTO_CREATE: Android creates it when none runs
            createCore();
        }
        screen.controller = Robolectric.buildActivity(type, intent);
        // Added before setup, so top() already returns the new activity during its own onCreate.
        screens.add(screen);
        screen.controller.setup();
        if (below != null) {
            screens.get(screens.size() - 2).controller.stop();
        }
        // The one running task the app can query: the bottom screen as base and the new screen as
        // top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, screens.get(0).controller.get().getClass());
        task.topActivity = component;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private boolean isSingleTop(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception err) {
            // An activity the package manager cannot find counts as not singleTop.
            return false;
        }
    }

    private boolean finishScreens() {
        boolean changed = false;
        // Walks top down, so removing index i leaves the lower indices still to visit in place.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            // as on a device, a tab's finish() finishes its TabActivity
            if (activity instanceof ActivityGroup && ((HostShadowTabs.Embedded) Shadow.extract(((ActivityGroup) activity).getLocalActivityManager())).isTabFinishing()) {
                activity.finish();
            }
            if (!activity.isFinishing()) {
                continue;
            }
            // Only the top screen is still resumed. The others were stopped when covered.
            boolean wasTop = i == screens.size() - 1;
            if (wasTop) {
                screen.controller.pause().stop();
            }
            screens.remove(i);
            if (wasTop && i > 0) {
                ActivityController<? extends Activity> below = screens.get(i - 1).controller;
                // A result goes only to a screen started with a code of 0 or more and a known
                // caller. It is delivered before the screen below resumes.
                if (screen.requestCode >= 0 && screen.caller != null) {
                    // to the activity that asked (it may be a tab's), with the code it gave
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                below.restart().resume();
            }
            // Every finished screen is destroyed, top or not.
            screen.controller.destroy();
            changed = true;
        }
        return changed;
    }

    /** What the screen shows: the activity, its visible texts and the dialog on top. */
    public String describe() {
        Activity activity = top();
        StringBuilder sb = new StringBuilder();
        sb.append(activity == null ? "(no activity)" : activity.getClass().getSimpleName());
        if (activity != null) {
            List<String> texts = new ArrayList<String>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            sb.append(": ").append(String.join(" | ", texts));
        }
        String dialog = dialogText();
        if (dialog != null) {
            sb.append("\n  [dialog] ").append(dialog);
        }
        return sb.toString();
    }

    /** The dialog on top of the screen, as title: message, or null when none shows. */
    public String dialogText() {
        // Only the most recent dialog is looked at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            return alert.getTitle() + ": " + alert.getMessage();
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    /** The title of the alert on top of the screen, or null. */
    public String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
    }

    /** The status bar notification of this id (Notifier's status: 1, server alert: 2), as title: text, or null. */
    public String notification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText();
    }

    public void print(String step) {
        System.out.println("== " + step + "\n" + describe());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped, and the others trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Types text into a field of the screen on top. */
    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** Taps a view of the screen on top, then follows what it did. */
    public void click(int id) {
        shown(find(id)).performClick();
        settle();
    }

    /** A user taps only what the screen shows: not a view that is gone or hidden. */
    private View shown(View view) {
        if (!view.isShown()) {
            throw new AssertionError("view " + view.getResources().getResourceEntryName(view.getId()) + " is not shown on " + describe());
        }
        return view;
    }

    public View find(int id) {
        View view = top().findViewById(id);
        // Only when the TabActivity's own views lack the id.
        if (view == null && top() instanceof ActivityGroup) {
            // the current tab runs in its own window, which findViewById does not enter
            Activity tab = ((ActivityGroup) top()).getLocalActivityManager().getCurrentActivity();
            view = tab == null ? null : tab.findViewById(id);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is searched last, so a matching view under it is taken first.
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " on " + describe());
        }
        return view;
    }

    /** Picks an item of the options menu of the screen on top, as the menu key shows it, then follows what it did. */
    public void menu(int id) {
        Activity activity = top();
        if (activity instanceof ActivityGroup && ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity() != null) {
            // in tabs the menu key reaches the activity of the current tab
            activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
        }
        // Built anew on each call, with both create and prepare, so items hidden by prepare count
        // as absent.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id) + " on " + describe());
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /** Taps, or long-presses, the item at this position of a list on the screen, then follows what it did. */
    public void clickItem(int listId, int position, boolean longPress) {
        AdapterView<?> list = (AdapterView<?>) shown(find(listId));
        if (longPress && list.getOnItemLongClickListener() == null) {
            // a list registered for a context menu: the long press shows it, a dialog of its items
            list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        } else if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        } else {
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
        }
        settle();
    }

    /** Taps the row of the preference with this title on the preference screen on top, then follows what it did. */
    public void clickPreference(int title) {
        ListView list = ((PreferenceActivity) top()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && app.getString(title).equals(String.valueOf(((Preference) item).getTitle()))) {
                // i is the list position, headers included.
                clickItem(android.R.id.list, i, false);
                return;
            }
        }
        throw new AssertionError("no preference " + app.getString(title) + " on " + describe());
    }

    /** Taps the item with this text in the list of the dialog on top (a context menu, a choice), then follows what it did. */
    public void dialogItem(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (text.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " on " + describe());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the alert on top, then follows what it did. */
    public void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** Types into the text field of the dialog on top. */
    public void dialogInput(String text) {
        List<View> fields = new ArrayList<View>();
        collectFields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        ((EditText) fields.get(0)).setText(text);
    }

    private static void collectFields(View view, List<View> fields) {
        if (view instanceof EditText) {
            fields.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Starts the app and logs in as a user does; returns when the login has ended, either way. */
    public Activity login(String user, String password) throws Exception {
        if (!(top() instanceof LoginActivity)) {
            launch();
        }
        type(R.id.login_server, serverAddress());
        type(R.id.login_username, user);
        type(R.id.login_password, password);
        click(R.id.loginButton);
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                // The login has ended when it is no longer in progress and either MainActivity is
                // up with a session or an error alert shows.
                return !Core.isLoginInProgress() && (Core.isSessionInProgress()
                        ? top() instanceof MainActivity : top().getString(R.string.error).equals(dialogTitle()));
            }
        });
        return top();
    }

    /** Logs out from Settings as a user does; returns when every screen has closed. */
    public void logout() throws Exception {
        tab(MainActivity.TAG.settings);
        click(R.id.logout_button);
        waitFor("the logout", new Callable<Boolean>() {
            public Boolean call() {
                return activities().isEmpty();
            }
        });
    }

    /** Another account of the stand-in, logged in over the project's Session, to act as the other party. */
    public static Peer peer(String user, String password) throws Exception {
        return new Peer(serverAddress(), user, password);
    }

    /** Closes what is left: the session, the screens and the service. */
    public void close() {
        // The session ends first, through the app, so Core is not left logged in.
        if (Core.isSessionInProgress()) {
            Core.logout();
            settle();
        }
        // Top first, and finishScreens then closes them all in one pass before the service goes.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).controller.get().finish();
        }
        finishScreens();
        stopCore();
    }
}
