/*
 * Runs as a bound Android service that holds one static login session to a messaging server and
 * serves as the hub that other components call into. A login goes through Session.create.
 * onLoginCompleted then registers the async handlers, starts the subsystems and sends a chain of
 * requests; their callbacks (status check, license exchange, signalBind) end in loginCompleted.
 * loginFailed and closeSession undo that state. Nearly all state is static and shared: the
 * session, the login and session flags, the Handler that runs delayed auto-login, the account
 * preferences, and the service instance itself, which sendBroadcast and most helpers need to be
 * non-null. Results reach the UI as broadcasts limited to this package, named by the Broadcast and
 * Extra constants, and every auto-login trigger goes through scheduleAutoLogin, which keeps at
 * most one attempt pending.
 */
package com.dalnono.prontoapp.android.svc;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalnono.media.Plugin;
import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.TimeUtils;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.dalnono.prontoapp.android.view.im.ChatAccept;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;
import com.dalnono.ximss.Session;
import com.quaranex.orm.EntityManager;
import com.quaranex.orm.EntityManagerFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Core extends Service {
    /**
     * Registered in onCreate for connectivity changes. On any change where a connection is up and
     * auto-login is allowed, it replaces any pending attempt with one that has no delay.
     */
    public class NetworkStateChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected() && shouldTryAutoLogin()) {
                DebugLog.info("network is up, scheduling auto-login");
                scheduleAutoLogin(0);
            }
        }
    }

    /**
     * Returned by onBind so that clients in the same process get the service object itself instead
     * of an IPC proxy.
     */
    class LocalBinder extends Binder {
        public Core getService() {
            return Core.this;
        }
    }

    /**
     * Base class for clients that bind to this service. It casts the binder to LocalBinder, so it
     * only works for an in-process bind to Core, and it hands subclasses the Core instance
     * directly.
     */
    public static abstract class Connection implements ServiceConnection {
        public void onServiceConnected(ComponentName comName, IBinder service) {
            serviceConnected(((LocalBinder) service).getService());
        }

        public void onServiceDisconnected(ComponentName comName) {
            serviceDisconnected();
        }

        public abstract void serviceConnected(Core service);

        public abstract void serviceDisconnected();
    }

    /**
     * Action names for the intents sent through sendBroadcast. Each one begins with the
     * IntentPrefix value, and receivers must filter on these exact strings.
     */
    public static class Broadcast {
        public static final String callEnded = "com.dalnono.prontoapp.callEnded";
        public static final String callHistoryUpdated = "com.dalnono.prontoapp.callHistoryUpdated";
        public static final String callIncoming = "com.dalnono.prontoapp.callIncoming";
        public static final String callStateChanged = "com.dalnono.prontoapp.callStateChanged";
        public static final String callUIActivated = "com.dalnono.prontoapp.callUIActivated";
        public static final String chatUpdated = "com.dalnono.prontoapp.chatUpdated";
        public static final String contactUpdated = "com.dalnono.prontoapp.contactUpdated";
        public static final String contactsAdded = "com.dalnono.prontoapp.contactsAdded";
        public static final String contactsGroupChanged = "com.dalnono.prontoapp.contactsGroupChanged";
        public static final String contactsSync = "com.dalnono.prontoapp.contactsSync";
        public static final String discoInfoUpdated = "com.dalnono.prontoapp.discoInfoUpdated";
        public static final String discoItemsUpdated = "com.dalnono.prontoapp.discoItemsUpdated";
        public static final String error = "com.dalnono.prontoapp.error";
        public static final String fileListUpdated = "com.dalnono.prontoapp.fileListUpdated";
        public static final String fileOperation = "com.dalnono.prontoapp.fileOperation";
        public static final String fileUploaded = "com.dalnono.prontoapp.fileUploaded";
        public static final String listFeaturesCompleted = "com.dalnono.prontoapp.listFeaturesCompleted";
        public static final String loggedOut = "com.dalnono.prontoapp.loggedOut";
        public static final String loginCompleted = "com.dalnono.prontoapp.loginCompleted";
        public static final String loginStarted = "com.dalnono.prontoapp.loginStarted";
        public static final String networkFailure = "com.dalnono.prontoapp.networkFailure";
        public static final String networkProblem = "com.dalnono.prontoapp.networkProblem";
        public static final String networkRecovered = "com.dalnono.prontoapp.networkRecovered";
        public static final String presenceChanged = "com.dalnono.prontoapp.presenceChanged";
        public static final String proximityChanged = "com.dalnono.prontoapp.proximityChanged";
        public static final String readIM = "com.dalnono.prontoapp.readIM";
        public static final String signupCompleted = "com.dalnono.prontoapp.signupCompleted";
        public static final String uniqueNameCreated = "com.dalnono.prontoapp.uniqueNameCreated";
        public static final String voiceMailUpdated = "com.dalnono.prontoapp.voiceMailUpdated";
    }

    /**
     * Keys for the extras attached to those broadcasts and to the activity intents started here.
     */
    public static class Extra {
        public static final String ID = "com.dalnono.prontoapp.ID";
        public static final String URL = "com.dalnono.prontoapp.URL";
        public static final String callID = "com.dalnono.prontoapp.callID";
        public static final String chatID = "com.dalnono.prontoapp.chatID";
        public static final String contactPK = "com.dalnono.prontoapp.contactPK";
        public static final String contactPhonePK = "com.dalnono.prontoapp.contactPhonePK";
        public static final String directory = "com.dalnono.prontoapp.directory";
        public static final String email = "com.dalnono.prontoapp.Email";
        /**
         * The string value differs from the field name, so receivers must read this extra through
         * the constant and not a literal.
         */
        public static final String errorText = "com.dalnono.prontoapp.errorCode";
        public static final String errorTextId = "com.dalnono.prontoapp.errorTextId";
        public static final String fileName = "com.dalnono.prontoapp.fileName";
        public static final String fileOperation = "com.dalnono.prontoapp.fileOperation";
        public static final String mode = "com.dalnono.prontoapp.mode";
    }

    public static final String EXTRA_PHONE_NUMBER = "com.dalnono.prontoapp.PHONE_NUMBER";
    public static final String IntentPrefix = "com.dalnono.prontoapp.";
    /**
     * Set from AppSettings.getDeviceID in onLicenseCompleted and sent as the clientID of the
     * signalBind request.
     */
    private static String clientID;
    private static HeadsetStateReciver headsetReceiver;
    /**
     * Filled from the session object's userName attribute. getMyDomain and getShortEMail
     * dereference it, so they can only be called once onSessionObjectReceived has run.
     */
    private static String loggedUserName;
    /**
     * The name given to login. Together with serverName it decides whether the local database is
     * wiped on login.
     */
    private static String loginName;
    private static Bitmap myPhoto;
    private static CGPContact myProfile;
    /**
     * Set by the first network-failure callback and cleared on recovery or at the next login, so
     * the status notification and the networkRecovered broadcast fire once per outage.
     */
    private static boolean networkProblemReported;
    private static String serverName;
    /**
     * Milliseconds the server clock is ahead of the device clock, set by onReadTime.
     */
    private static long serverTimeDelta;
    private static String sessionId;
    private static long sessionStartTime;
    private static EntityManager theEntityManager;
    /**
     * Created in onCreate and set to null in onDestroy. While it is null, scheduling and
     * cancelling auto-login do nothing.
     */
    private static Handler theLoopHandler;
    private static NetworkStateChangeReceiver theNetworkStateChangeReceiver = null;
    /**
     * True from login() until loginCompleted or loginFailed. Together with sessionInProgress it
     * keeps login() from starting a second attempt.
     */
    private static boolean loginInProgress = false;
    /**
     * True from loginCompleted until closeSession. closeSession only tears down subsystems and
     * stops the service when this is set.
     */
    private static boolean sessionInProgress = false;
    private static boolean needsAutoRelogin = true;
    /**
     * Stays set for the life of the process, so Plugin.initialize runs only on the first
     * successful login.
     */
    private static boolean mediaPluginInited = false;
    /**
     * Null means media is usable. Each login resets it, the license and media probe steps fill it,
     * and setAECMMode does nothing while it holds a value.
     */
    private static String mediaPluginInitError = null;
    private static Element preSessionFeatures = null;
    /**
     * Cleared at each login and filled by onPreferenceData, with node names as keys.
     */
    private static Map<String, String> accountPrefs = new ConcurrentHashMap<>();
    /**
     * The single live service instance. onCreate throws if one already exists, and most static
     * helpers dereference it.
     */
    private static Core wService = null;
    private static Session wSession = null;
    /**
     * Set once the current session is closed. isConnectedToServer needs both a session and this
     * flag false.
     */
    private static boolean wSessionIsDead = false;
    private static Proximity theProximityManager = null;
    private static KeyguardManager theKeyGuardManager = null;
    private static KeyguardManager.KeyguardLock theKeyGuardLock = null;
    /**
     * True only while this service's lock has disabled the keyguard, so relockKeyguard re-enables
     * only what unlockKeyGuard turned off.
     */
    private static boolean theKeyGuardDisabled = false;
    public static boolean canCallbackCall = false;
    private static boolean headsetState = false;
    private static boolean hasMainUIActivity = false;
    private IBinder theBinder = new LocalBinder();

    /**
     * One shared Runnable instance, so removeCallbacks in cancelAutoLogin matches every posting
     * made by scheduleAutoLogin.
     */
    private static Runnable autoLoginTask = new Runnable() {
        public void run() {
            tryAutoLogin();
        }
    };
    /**
     * Nesting count of proximity-lock requests, moved by changeProximityLock.
     */
    private static int proximityLockCounter = 0;

    public static boolean isLoginInProgress() {
        return loginInProgress;
    }

    public static boolean isSessionInProgress() {
        return sessionInProgress;
    }

    public static String getMediaPluginError() {
        return mediaPluginInitError;
    }

    public static Element getPreSessionFeature(String theTag) {
        return preSessionFeatures == null ? null : XMLUtils.getElementByTag(preSessionFeatures, theTag);
    }

    public static boolean hasNetworkProblem() {
        return networkProblemReported;
    }

    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public static CGPContact getMyProfile() {
        return myProfile;
    }

    public static Bitmap getMyPhoto() {
        return myPhoto;
    }

    public static String getServerName() {
        return serverName;
    }

    public static String getMyEMail() {
        return loggedUserName;
    }

    public static String getMyDomain() {
        return loggedUserName.substring(loggedUserName.lastIndexOf('@') + 1);
    }

    public static String getShortEMail() {
        return getMyDomain().equalsIgnoreCase(serverName) ? loggedUserName.substring(0, loggedUserName.lastIndexOf('@')) : loggedUserName;
    }

    public static String getSessionUrl() {
        return String.format("http://%s/Session/%s", serverName, sessionId);
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getMyClientID() {
        return clientID;
    }

    public static Core getService() {
        return wService;
    }

    /**
     * False before the first login completes and after any close or fatal failure.
     */
    public static boolean isConnectedToServer() {
        return !(wSession == null || wSessionIsDead);
    }

    public static Session getWSession() {
        return wSession;
    }

    public static void setHeadsetState(boolean state) {
        headsetState = state;
    }

    /**
     * Order matters here. wService must be set before shouldTryAutoLogin, which needs it non-null,
     * and the Handler must exist before scheduleAutoLogin, which otherwise posts nothing.
     */
    public void onCreate() {
        DebugLog.info("CORE service created");

        super.onCreate();

        // A second instance is refused with an exception, because all state lives in static fields
        // shared by both.
        if (wService != null) {
            throw new RuntimeException("Failed to instantiate Core: already exists");
        }
        wService = this;
        // Stored in a static field so that onDestroy can unregister exactly this receiver.
        registerReceiver(theNetworkStateChangeReceiver = new NetworkStateChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        theLoopHandler = new Handler();

        registerReceiver(headsetReceiver = new HeadsetStateReciver(),
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        theProximityManager = new Proximity(wService);
        theKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // One keyguard lock is created per service; unlockKeyGuard and relockKeyguard both work
        // through it.
        theKeyGuardLock = theKeyGuardManager.newKeyguardLock("Pronto");

        Notifier.init(this);
        // The entity manager must be open before CGPContact.init and before onLoginCompleted hands
        // it to IM and XMPPBrowser.
        theEntityManager = EntityManagerFactory.getEntityManager(this);
        CGPContact.init(theEntityManager);
        if (shouldTryAutoLogin()) {
            scheduleAutoLogin(0);
        }
    }

    /**
     * The pending auto-login is cancelled before the Handler is dropped, because once the Handler
     * is null cancelAutoLogin can no longer remove it. The keyguard is re-enabled so that
     * destroying the service does not leave the device unlocked.
     */
    public void onDestroy() {
        DebugLog.info("CORE service destroyed");
        if (theProximityManager != null) {
            theProximityManager.close();
            theProximityManager = null;
        }
        if (theNetworkStateChangeReceiver != null) {
            unregisterReceiver(theNetworkStateChangeReceiver);
            theNetworkStateChangeReceiver = null;
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        relockKeyguard();
        cancelAutoLogin();
        theLoopHandler = null;
        wService = null;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        DebugLog.info("CORE service bind request:" + intent.toString());
        return this.theBinder;
    }

    /**
     * Auto-login is switched off first so that the next start does not log in again. The media
     * plugin is then terminated, with any failure only logged, and the status notification is
     * removed before the process is killed.
     */
    public static void exitApplicationUnused() {
        AppSettings.setAutoLogin(false);
        try {
            Plugin.terminate();
        } catch (Exception err) {
            DebugLog.err("failed to terminate Plugin", err);
        }
        Notifier.cancelStatus();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Runs a request that needs no login on an AsyncTask background thread. onData names a static
     * Core method that receives the response element. An exception is turned into an error code
     * from its message, and the completion broadcast carries that code as errorText; the extra is
     * absent when the code is null.
     */
    private static void preSession(final String server, final boolean securely, final Element xmlRequest, final String onData, final String broadcastOnCompleted) throws Exception {
        new AsyncTask<Void, Object, Void>() {
            protected Void doInBackground(Void... params) {
                HashMap<String, String> sessionParams = new HashMap<>();
                sessionParams.put("serverName", server);
                sessionParams.put("secureMode", securely ? "YES" : "NO");
                sessionParams.put("binding", "HTTP");
                String errorCode = null;
                try {
                    errorCode = Session.preSession(sessionParams, new Element[]{xmlRequest}, Core.class, new String[]{onData});
                } catch (Exception err) {
                    DebugLog.err("failed to make a pre-session call", err);
                    errorCode = err.getMessage();
                }
                if (broadcastOnCompleted != null) {
                    Core.sendBroadcast(broadcastOnCompleted, Extra.errorText, errorCode);
                }
                return null;
            }
        }.execute();
    }

    /**
     * The real name is sent only when it is non-empty. The outcome arrives as a signupCompleted
     * broadcast, and any exception while building the request is only logged.
     */
    public static void signup(String server, boolean securely, String userName, String password, String realName) {
        try {
            Element xmlRequest = Session.preCreateXMLNode("signup");
            xmlRequest.setAttribute("userName", userName);
            xmlRequest.setAttribute("password", password);
            if (!TextUtils.isEmpty(realName)) {
                xmlRequest.setAttribute("realName", realName);
            }
            preSession(server, securely, xmlRequest, null, Broadcast.signupCompleted);
        } catch (Exception err) {
            DebugLog.err("failed to send a Signup command", err);
        }
    }

    /**
     * Clears the cached features first, so getPreSessionFeature returns null until
     * onPreSessionFeaturesData stores the new reply.
     */
    public static void listFeatures(String server, boolean securely) {
        preSessionFeatures = null;
        try {
            preSession(server, securely, Session.preCreateXMLNode("listFeatures"), "onPreSessionFeaturesData", Broadcast.listFeaturesCompleted);
        } catch (Exception err) {
            DebugLog.err("failed to send a ListFeatures command", err);
        }
    }

    public static void onPreSessionFeaturesData(Element xmlData, Element request) {
        preSessionFeatures = xmlData;
    }

    /**
     * Refuses to start unless both the login and session flags are clear. It then resets
     * everything left from an earlier session, including the session reference, the dead flag, the
     * network-problem flag, the preferences and the profile, so that isConnectedToServer reads
     * false while the login is running.
     */
    public static void login(String server, boolean securely, String user, String password) {
        if (loginInProgress || sessionInProgress) {
            DebugLog.err("cannot start logging in: session is not idle", null);
            return;
        }
        loginInProgress = true;
        sendBroadcast(Broadcast.loginStarted);
        // myProfile is replaced here because onSessionObjectReceived writes into it as soon as the
        // server sends the session object.
        wSession = null;
        wSessionIsDead = false;
        networkProblemReported = false;
        accountPrefs.clear();
        serverName = server;
        loginName = user;
        Call.init();
        Notifier.updateStatus(Presence.Offline);
        myProfile = new CGPContact();
        HashMap<String, String> sessionParams = new HashMap<>();
        sessionParams.put("serverName", serverName);
        sessionParams.put("secureMode", securely ? "YES" : "NO");
        sessionParams.put("userName", loginName);
        sessionParams.put("password", password);
        sessionParams.put("loginMethod", "auto");
        sessionParams.put("binding", "HTTP");
        sessionParams.put("useCookie", "NO");
        sessionParams.put("fixedIP", "NO");
        sessionParams.put("GETWait", "40");

        DebugLog.info("XIMSS version: " + Session.getVersion());
        DebugLog.info("logging into " + serverName + " as " + loginName);
        // the password is masked in the logged copy
        HashMap<String, String> logParams = new HashMap<>(sessionParams);
        logParams.put("password", "***");
        DebugLog.debug("login parameters:", logParams);
        try {
            // The result comes back asynchronously through the method named here, so
            // onLoginCompleted must stay public static with that signature. Only a synchronous
            // throw goes straight to loginFailed.
            Session.create(sessionParams, Core.class, "onLoginCompleted");
        } catch (Throwable err) {
            DebugLog.err("login attempt failed", err);
            loginFailed(err.getMessage());
        }
    }

    /**
     * Does nothing once the service is gone. A loginCompleted broadcast with the error is sent
     * only if a login was pending, so a failure after the session is already up does not reach
     * login screens. A live session is marked dead before it is closed, so shouldTryAutoLogin
     * below sees it as disconnected even if close throws, and a retry is scheduled after 15
     * seconds.
     */
    private static void loginFailed(String errorCode) {
        if (wService != null) {
            if (errorCode == null) {
                errorCode = "unspecified error";
            }
            if (loginInProgress) {
                loginInProgress = false;
                sendBroadcast(Broadcast.loginCompleted, Extra.errorText, errorCode);
                Notifier.updateStatus(Presence.Offline);
            }
            if (!(wSession == null || wSessionIsDead)) {
                wSessionIsDead = true;
                try {
                    wSession.close(null, null);
                    wSessionIsDead = true;
                } catch (Throwable err) {
                    DebugLog.err("login logout failed", err);
                }
            }
            if (shouldTryAutoLogin()) {
                scheduleAutoLogin(15);
            }
        }
    }

    /**
     * Each condition protects against a late callback. For example, after onLoginReadStatusData
     * has failed the login, loginInProgress is false, so a license completion that arrives
     * afterwards cannot turn the attempt into a session.
     */
    private static void loginCompleted() {
        if (wService != null && loginInProgress && !wSessionIsDead && !sessionInProgress) {
            loginInProgress = false;
            sessionInProgress = true;
            DebugLog.info("Login completed, server=" + serverName + ", loggedIn=" + loggedUserName + ", sessionId=" + sessionId);
            AppSettings.setAutoLogin(true);
            sendBroadcast(Broadcast.loginCompleted);
            Notifier.cancelServerAlert();
        }
    }

    /**
     * On error, the two credential errors disable auto-login before loginFailed runs, and because
     * loginFailed checks AppSettings.getAutoLogin, wrong credentials do not retry every 15
     * seconds. Any other error leaves the 15-second retry in place.
     */
    public static void onLoginCompleted(Session newSession, String errorCode) {
        if (wService != null) {
            if (errorCode != null) {
                DebugLog.err("XIMSS login failed. errorCode = " + errorCode, null);
                if (errorCode.equals("unknown account") || errorCode.equals("incorrect password or account name")) {
                    AppSettings.setAutoLogin(false);
                }
                loginFailed(errorCode);
                return;
            }
            DebugLog.info("XIMSS login completed");
            wSession = newSession;
            try {
                // Each handler is a static Core method named by string. The processor registered
                // with no tag receives messages that the tagged ones, such as session and alert,
                // do not match.
                wSession.setNetworkErrorProcessor(Core.class, "onNetworkFailureDetected", 10);
                wSession.setNetworkOKProcessor(Core.class, "onNetworkRecoveryDetected");
                wSession.setAsyncProcessor(Core.class, "onServerMessageReceived", null, null, null);
                wSession.setAsyncProcessor(Core.class, "onSessionObjectReceived", "session", null, null);
                wSession.setAsyncProcessor(Core.class, "onAsyncAlert", "alert", null, null);
                Presence.init();
                IM.init(theEntityManager);
                XMPPBrowser.init(theEntityManager);
                CallHistory.init();
                Call.initSession();
                AppSettings.initParams();
                // The server and login pair is compared with a stored hash. When it changed,
                // contacts, chats and messages from the previous account are deleted before the
                // new hash is saved.
                if (!AppSettings.validateServerParamHash(serverName, loginName)) {
                    cleanupLocalDatabase();
                    AppSettings.setServerParamHash(serverName, loginName);
                }
                wSession.start();
                // readStatus and fileRead are sent with immediately=true, while readTime and
                // prefsRead use false. The status reply can abort the login through
                // onLoginReadStatusData.
                sendXIMSSRequest(wSession.createXMLNode("readStatus"), "onLoginReadStatusData", null, true);
                sendXIMSSRequest(wSession.createXMLNode("readTime"), "onReadTime", null, false);
                sendXIMSSRequest(wSession.createXMLNode("prefsRead"), "onPreferenceData", null, false);
                Element xmlRequest = wSession.createXMLNode("fileRead");
                xmlRequest.setAttribute("type", "vcard");
                xmlRequest.setAttribute("fileName", "profile.vcf");
                sendXIMSSRequest(xmlRequest, "onProfileData", "onProfileCompleted", true);
                if (!mediaPluginInited) {
                    Plugin.initialize(wService);
                    mediaPluginInited = true;
                }
                mediaPluginInitError = null;
                String theChallenge = Plugin.getLicenseChallenge();
                DebugLog.info(new StringBuilder().append("Media Plugin challenge read: ").append(theChallenge).toString());
                // The error is set to unlicensed in advance and cleared only when
                // onLicenseResponseData passes a base64 response to the plugin. When there is no
                // challenge, a noop request stands in so that both paths finish in
                // onLicenseCompleted.
                if (theChallenge != null && !TextUtils.isEmpty(theChallenge)) {
                    mediaPluginInitError = "Audio functionality is not licensed";
                    xmlRequest = wSession.createXMLNode("licenseCheck");
                    xmlRequest.appendChild(createXMLTextElement("base64", theChallenge));
                    sendXIMSSRequest(xmlRequest, "onLicenseResponseData", "onLicenseCompleted", true);
                } else {
                    sendXIMSSRequest(wSession.createXMLNode("noop"), null, "onLicenseCompleted", true);
                }
                Presence.start();
                HTTPCaller.checkCallbackCall();
            } catch (Exception err) {
                DebugLog.err("failed to initiate XIMSS session", err);
                loginFailed(err.getMessage());
            }
        }
    }

    /**
     * Handles the async "session" element. It sets the session id and logged-in user, and fills
     * the profile object that login() created.
     */
    public static Object onSessionObjectReceived(Element xmlData) {
        sessionId = xmlData.getAttribute("urlID");
        loggedUserName = xmlData.getAttribute("userName");
        myProfile.setRealName(xmlData.getAttribute("realName"));
        myProfile.setSingleEmail(loggedUserName);
        sessionStartTime = System.currentTimeMillis();
        DebugLog.info("New session data: user = " + loggedUserName + ", session id = " + sessionId);
        return xmlData;
    }

    /**
     * Only acts while a login is pending. An account whose status lacks the required option has
     * auto-login disabled and fails with a localized message, so no retry follows.
     */
    public static void onLoginReadStatusData(Element xmlData, Element request) {
        if (loginInProgress && !hasStatusOption(xmlData, "MobilePronto")) {
            DebugLog.info("MobilePronto service is not enabled for this account");
            AppSettings.setAutoLogin(false);
            loginFailed(wService.getString(R.string.prontoMobileDisabled));
        }
    }

    /**
     * Ignored once the login is no longer pending. A reply without a base64 child leaves the
     * unlicensed error from onLoginCompleted in place.
     */
    public static void onLicenseResponseData(Element xmlData, Element request) {
        if (loginInProgress) {
            DebugLog.info("License response received");
            try {
                Element xmlBase64 = XMLUtils.getElementByTag(xmlData, "base64");
                if (xmlBase64 != null) {
                    Plugin.processLicenseResponse(XMLUtils.getTextContent(xmlBase64));
                    mediaPluginInitError = null;
                }
            } catch (Exception err) {
                mediaPluginInitError = err.getMessage();
                DebugLog.err("failed to pass License response to the Media Plugin", err);
            }
        }
    }

    /**
     * Last step of login. A non-null errorCode from the license or noop request is kept as the
     * media error. The media error is broadcast but does not stop the login, which goes on to
     * signalBind and loginCompleted with audio marked unavailable.
     */
    public static void onLicenseCompleted(String errorCode, Element request) {
        String sdpXML = null;
        if (errorCode != null) {
            mediaPluginInitError = errorCode;
        }
        if (loginInProgress) {
            if (mediaPluginInitError == null) {
                try {
                    // STUN is off while a throwaway leg is created to read the local SDP, and the
                    // leg is destroyed right away. STUN is turned back on further down only if the
                    // user preference asks for it.
                    Plugin.setUseStun(false, "stun.voicerelay.example:13478");
                    Plugin.createLeg("initLeg", "", "");
                    sdpXML = Plugin.getLocalSDP("initLeg", "xml");
                    Plugin.destroyLeg("initLeg");
                } catch (Exception err) {
                    DebugLog.err("failed to complete session init", err);
                    mediaPluginInitError = err.getMessage();
                }
            }
            if (mediaPluginInitError != null) {
                broadcastError(R.string.loginFailed, mediaPluginInitError);
            }
            clientID = AppSettings.getDeviceID();
            Element xmlRequest = wSession.createXMLNode("signalBind");
            xmlRequest.setAttribute("clientID", clientID);
            xmlRequest.setAttribute("mode", "kill");
            xmlRequest.setAttribute("readIM", "1");
            xmlRequest.setAttribute("presence", "yes");
            if (sdpXML != null) {
                XMLUtils.setTextContentAsNode(xmlRequest, sdpXML);
                // media addresses are sent with a zero port
                NodeList mediaNodes = XMLUtils.getElementByTag(xmlRequest, "sdp").getElementsByTagName("media");
                for (int i = 0; i < mediaNodes.getLength(); i++) {
                    Element mNode = (Element) mediaNodes.item(i);
                    if (mNode.getNodeName().equals("media") && mNode.hasAttribute("ip")) {
                        mNode.setAttribute("ip", new StringBuilder().append(mNode.getAttribute("ip").split(":")[0]).append(":0").toString());
                    }
                }
            }
            // Sent without a data handler, so only onXIMSSCompleted reports its result.
            sendXIMSSRequest(xmlRequest);
            if (PreferenceManager.getDefaultSharedPreferences(wService).getBoolean("prefs_pronto_usestun", false)) {
                try {
                    Plugin.setUseStun(true, "stun.voicerelay.example:13478");
                } catch (Exception err2) {
                    DebugLog.err("failed to complete session init", err2);
                    mediaPluginInitError = err2.getMessage();
                }
            }
            // loginCompleted switches the flags before presence, contacts sync and voicemail
            // start, so these run with sessionInProgress already true.
            loginCompleted();
            Presence.setUserPresence(AppSettings.getMyPresense("online"));
            startContactsSync();
            VoiceMail.init();
            AppSettings.applyPluginSoundVolume();
            AppSettings.applyProntoDialerIntegrationMode();
        }
    }

    /**
     * Auto-login is disabled first so that a later connectivity change cannot log the user back
     * in.
     */
    public static void logout() {
        AppSettings.setAutoLogin(false);
        closeSession(true);
    }

    /**
     * The session is closed at most once. Teardown and stopSelf run only if a session had been
     * established, and cleanLogout chooses between the loggedOut and networkFailure broadcasts.
     * Unread-message notifications are cleared only on a clean logout.
     */
    private static void closeSession(boolean cleanLogout) {
        if (!(wSessionIsDead || wSession == null)) {
            try {
                wSession.close(null, null);
            } catch (Throwable err) {
                DebugLog.err("session close failed", err);
            }
            wSessionIsDead = true;
        }
        if (sessionInProgress) {
            sessionInProgress = false;
            Notifier.updateStatus(Presence.Offline);
            Presence.clearCache();
            Call.cleanup();
            ContactsSync.closeFolder();
            VoiceMail.closeFolder();
            myPhoto = null;
            sendBroadcast(cleanLogout ? Broadcast.loggedOut : Broadcast.networkFailure);
            if (cleanLogout) {
                Notifier.cancelNewIMs();
            }
            wService.stopSelf();
        }
    }

    /**
     * The first extra is attached only when both its name and value are non-null. The second is
     * attached whenever its name is non-null and always goes in as a long. Without a live service
     * the broadcast is only logged and never sent.
     */
    private static void sendBroadcast(String actionCode, String extra1Name, String extra1Data, String extra2Name, long extra2Data) {
        Intent theIntent = new Intent(actionCode);
        StringBuilder logString = new StringBuilder(100);
        logString.append("Broadcasting(").append(actionCode).append(')');
        if (!(extra1Name == null || extra1Data == null)) {
            theIntent.putExtra(extra1Name, extra1Data);
            logString.append(' ').append(extra1Name).append('=').append(extra1Data);
        }
        if (extra2Name != null) {
            theIntent.putExtra(extra2Name, extra2Data);
            logString.append(' ').append(extra2Name).append('=').append(extra2Data);
        }
        DebugLog.info(logString.toString());
        if (wService != null) {
            // to this app's receivers only
            theIntent.setPackage(wService.getPackageName());
            wService.sendBroadcast(theIntent);
        }
    }

    static void sendBroadcast(String actionCode, String extra1Name, String extra1Data) {
        sendBroadcast(actionCode, extra1Name, extra1Data, null, 0);
    }

    private static void sendBroadcast(String actionCode) {
        sendBroadcast(actionCode, null, null, null, 0);
    }

    /**
     * Default completion for requests sent without their own completion. A failure is logged and
     * sent to the UI as an error broadcast carrying serverOpFailed.
     */
    public static void onXIMSSCompleted(String errorCode, Element request) {
        if (errorCode == null) {
            DebugLog.info("<" + request.getTagName() + "> completed");
            return;
        }
        DebugLog.err("<" + request.getTagName() + "> failed. Error Code=" + errorCode, null);
        broadcastError(R.string.serverOpFailed, errorCode);
    }

    /**
     * Registered with no tag in onLoginCompleted, so it only sees async messages that no tagged
     * processor handled.
     */
    public static Object onServerMessageReceived(Element message) {
        DebugLog.err("unexpected async message: " + XMLUtils.getStringFromNode(message, true), null);
        return message;
    }

    /**
     * Callback names are looked up on theRef. Send failures, including calls made with no session,
     * are only logged and the caller gets no signal.
     */
    static void sendXIMSSRequest(Element xmlRequest, Object theRef, String dataProcessor, String completion, boolean immediately) {
        try {
            DebugLog.info("sending <" + xmlRequest.getTagName() + "... />");
            wSession.sendRequest(xmlRequest, theRef, dataProcessor, completion, immediately);
        } catch (Exception err) {
            DebugLog.err("failed to send <" + xmlRequest.getTagName() + "... />", err);
        }
    }

    public static void sendXIMSSRequest(Element xmlRequest) {
        sendXIMSSRequest(xmlRequest, null, null, true);
    }

    /**
     * With no completion given, results go to onXIMSSCompleted, and the callbacks are looked up on
     * Core.class.
     */
    private static void sendXIMSSRequest(Element xmlRequest, String dataProcessor, String completion, boolean immediately) {
        String finalMethod = "onXIMSSCompleted";
        if (completion != null) {
            finalMethod = completion;
        }
        sendXIMSSRequest(xmlRequest, Core.class, dataProcessor, finalMethod, immediately);
    }

    /**
     * Needs a live session for createXMLNode. Passing a parent appends the new node as its child.
     */
    public static Element createXIMSSXML(String tag, String namespace, Element parent) {
        Element xmlData = wSession.createXMLNode(tag);
        if (namespace != null) {
            xmlData.setAttribute("xmlns", namespace);
        }
        if (parent != null) {
            parent.appendChild(xmlData);
        }
        return xmlData;
    }

    public static Element createXIMSSXML(String tag) {
        return createXIMSSXML(tag, null, null);
    }

    public static Element createXMLTextElement(String tag, String bodyText) {
        Element xmlBody = createXIMSSXML(tag);
        XMLUtils.setTextContent(xmlBody, bodyText);
        return xmlBody;
    }

    /**
     * Restores the normal status and broadcasts only if a problem had been reported, so a recovery
     * with no earlier failure is silent.
     */
    public static void onNetworkRecoveryDetected() {
        DebugLog.info("Network recovered, connection to CGP server restored.");
        if (networkProblemReported) {
            networkProblemReported = false;
            Notifier.updateStatus(Presence.currentPresence);
            sendBroadcast(Broadcast.networkRecovered);
        }
    }

    /**
     * The session reports failures with the elapsed time. Once 180 or more has passed, the failure
     * is treated as fatal whatever the session decided; for example, timeElapsed=200 with
     * isFatal=false becomes fatal. A fatal failure fails any pending login, closes the session as
     * an unclean logout and schedules an immediate re-login, while a non-fatal one only broadcasts
     * networkProblem. The returned value passes the decision back to the session.
     */
    public static Boolean onNetworkFailureDetected(Boolean isFatal, Integer timeElapsed) {
        DebugLog.debug("onNetworkFailureDetected. isFatal=" + isFatal + ", timeElapsed=" + timeElapsed);
        if (!networkProblemReported) {
            networkProblemReported = true;
            Notifier.updateStatus(Presence.currentPresence);
        }
        if (timeElapsed >= 180) {
            isFatal = true;
        }
        if (isFatal) {
            DebugLog.err("fatal XIMSS connection error.", null);
            if (loginInProgress) {
                loginFailed(wService.getString(R.string.noNetworkError));
            }
            closeSession(false);
            if (shouldTryAutoLogin()) {
                scheduleAutoLogin(0);
            }
        } else {
            sendBroadcast(Broadcast.networkProblem);
        }
        return isFatal;
    }

    public static void setMainActivityExists(boolean x) {
        hasMainUIActivity = x;
    }

    /**
     * Checks whether the topmost task belongs to this app, but only logs the result. It then
     * announces the call, lifts the keyguard and starts the call screen in a new task, telling it
     * whether the keyguard had been locked.
     */
    public static void startIncomingActivity(String callLeg) {
        boolean activeTaskIsPronto = false;
        ActivityManager.RunningTaskInfo currentRunningTaskInfo = ((ActivityManager) wService.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2).get(0);
        if (currentRunningTaskInfo != null && currentRunningTaskInfo.baseActivity.getPackageName().startsWith("com.dalnono.prontoapp.android")) {
            activeTaskIsPronto = true;
        }
        DebugLog.info("starting incoming call activity. Current base activity is " + (activeTaskIsPronto ? "" : "not ") + "Pronto!. MainActivity is " + (hasMainUIActivity ? "present" : "absent"));
        sendBroadcast(Broadcast.callIncoming, Extra.callID, callLeg);
        boolean wasGuarded = unlockKeyGuard();
        if (wasGuarded) {
            DebugLog.info("KeyGuard was locked");
        }
        wService.startActivity(new Intent(wService, CallLegActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK).putExtra(Extra.callID, callLeg).putExtra("keyGuard", wasGuarded));
    }

    public static void broadcastChatUpdated(Chat theChat) {
        sendBroadcast(Broadcast.chatUpdated, Extra.chatID, theChat.getPeer());
    }

    public static void openChatAccept(String peer, String reason, String inviter) {
        wService.startActivity(new Intent(wService, ChatAccept.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Extra.chatID, peer).putExtra(Extra.mode, reason).putExtra(Extra.email, inviter));
    }

    /**
     * Carries the chat id as a string and the message's primary key as a long.
     */
    static void broadcastNewIM(CGPMessage theIM) {
        sendBroadcast(Broadcast.readIM, Extra.chatID, theIM.getChat(), Extra.ID, theIM.getPk());
    }

    static void broadcastCallStateChanged(String callLeg) {
        sendBroadcast(Broadcast.callStateChanged, Extra.callID, callLeg);
    }

    static void broadcastCallEnded(String callLeg) {
        sendBroadcast(Broadcast.callEnded, Extra.callID, callLeg);
    }

    public static void broadcastCallUIActivated(String callLeg, int jobID) {
        sendBroadcast(Broadcast.callUIActivated, Extra.callID, callLeg, Extra.ID, jobID);
    }

    /**
     * A missing contact is sent as primary key -1, so receivers can tell it apart from a real key.
     */
    public static void broadcastPresenceChanged(String thePeer, CGPContact theContact) {
        sendBroadcast(Broadcast.presenceChanged, Extra.email, thePeer, Extra.contactPK, theContact == null ? -1 : theContact.getPk());
    }

    /**
     * Carries only the contact key; the null first extra is skipped.
     */
    public static void broadcastContactUpdated(CGPContact theContact) {
        sendBroadcast(Broadcast.contactUpdated, null, null, Extra.contactPK, theContact.getPk());
    }

    public static void broadcastContactsAdded() {
        sendBroadcast(Broadcast.contactsAdded);
    }

    /**
     * Sends the same action as broadcastContactsAdded.
     */
    public static void broadcastContactsDeleted() {
        sendBroadcast(Broadcast.contactsAdded);
    }

    public static void broadcastContactsSync(boolean isActive) {
        sendBroadcast(Broadcast.contactsSync, Extra.mode, Boolean.toString(isActive));
    }

    public static void broadcastFileUploaded(String fileName) {
        sendBroadcast(Broadcast.fileUploaded, Extra.fileName, fileName);
    }

    public static void broadcastFileListUpdated(String directoryName) {
        // A null directory is sent as "", because a null value would make sendBroadcast leave out
        // the extra.
        sendBroadcast(Broadcast.fileListUpdated, Extra.directory, directoryName == null ? "" : directoryName);
    }

    static void broadcastProximityChanged(boolean isClose) {
        sendBroadcast(Broadcast.proximityChanged, Extra.mode, Boolean.toString(isClose));
    }

    /**
     * Resource id 0 means there is no resource, in which case the errorTextId extra is left out.
     */
    public static void broadcastError(int textResId, String errorText) {
        sendBroadcast(Broadcast.error, Extra.errorText, errorText, textResId != 0 ? Extra.errorTextId : null, textResId);
    }

    /**
     * Falls back to getMessage when the localized message is empty.
     */
    public static void broadcastError(int textResId, Throwable err) {
        String xLocal = err.getLocalizedMessage();
        if (TextUtils.isEmpty(xLocal)) {
            xLocal = err.getMessage();
        }
        broadcastError(textResId, xLocal);
    }

    public static void broadcastFileOperation(String directory, long value) {
        sendBroadcast(Broadcast.fileOperation, Extra.directory, directory, Extra.fileOperation, value);
    }

    public static Object onAsyncAlert(Element xmlData) {
        DebugLog.info("server alert received");
        Notifier.showServerAlert(XMLUtils.getTextContent(xmlData));
        return xmlData;
    }

    /**
     * Server time minus device time. For example, if the server reports 12:00:05 and the device
     * reads 12:00:00, the delta is 5000, and adding it to the device clock estimates server time.
     */
    public static void onReadTime(Element xmlData, Element request) {
        serverTimeDelta = TimeUtils.parseCalendarTime(xmlData.getAttribute("gmtTime")).getTime() - new Date().getTime();
        DebugLog.info("serverTimeDelta = " + serverTimeDelta + "msec");
    }

    /**
     * Each child node is stored under its node name with its text content, and a later duplicate
     * name overwrites an earlier one.
     */
    public static void onPreferenceData(Element xmlData, Element request) {
        DebugLog.info("preferences received");
        NodeList prefList = xmlData.getChildNodes();
        for (int i = 0; i < prefList.getLength(); i++) {
            Node pref = prefList.item(i);
            accountPrefs.put(pref.getNodeName(), XMLUtils.getTextContent(pref));
        }
    }

    public static boolean hasUserPreference(String theKey) {
        return accountPrefs.containsKey(theKey);
    }

    public static String getUserPreference(String theKey) {
        return accountPrefs.get(theKey);
    }

    public static void onProfileData(Element xmlData, Element request) {
        Element xmlVCard = XMLUtils.getElementByTag(xmlData, "vCard");
        myProfile.setBoxVCardXML(xmlVCard);
        myPhoto = myProfile.getPhoto(60);
    }

    /**
     * A missing profile file is not treated as an error, so a new account without a vCard does not
     * trigger an error broadcast.
     */
    public static void onProfileCompleted(String errorCode, Element request) {
        if ("file is not found".equals(errorCode)) {
            errorCode = null;
        }
        onXIMSSCompleted(errorCode, request);
    }

    public static String getTelephonyManagerMyGSMNumber() {
        return ((TelephonyManager) wService.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    /**
     * Uses the pseudo number from settings when the device reports no line number or an empty one.
     */
    public static String getMyGSMNumber() {
        String myPstnNumber = getTelephonyManagerMyGSMNumber();
        if (TextUtils.isEmpty(myPstnNumber)) {
            return AppSettings.getMyPseudoPSTNNumber();
        }
        return myPstnNumber;
    }

    /**
     * The preference is a numeric string with default "1". Value 5 means the mode is chosen by
     * headset state: with a headset plugged in, "5" becomes AECM_Speakerphone. Echo cancellation
     * is on for any mode above 0. A value that does not parse lands in the catch and is broadcast
     * as echoCancelFailed.
     */
    public static void setAECMMode() {
        if (mediaPluginInitError == null) {
            try {
                int mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(wService).getString("prefs_aecm_mode", "1"));
                if (mode == 5) {
                    if (headsetState) {
                        mode = Plugin.AECM_Speakerphone;
                    } else {
                        mode = Plugin.AECM_Earpiece;
                    }
                }
                Plugin.setAEC(mode > 0);
                Plugin.setAECMMode(mode);
            } catch (Throwable err) {
                DebugLog.err("Cannot set AECM mode", err);
                broadcastError(R.string.echoCancelFailed, err);
            }
        }
    }

    /**
     * Builds an iqSend request of type "get". The body element is optional and carries the given
     * namespace.
     */
    static Element createIQGetRequest(String target, String reqId, String bodyTag, String bodyNamespace) {
        Element xmlRequest = createXIMSSXML("iqSend");
        xmlRequest.setAttribute("peer", target);
        xmlRequest.setAttribute("iqid", reqId);
        xmlRequest.setAttribute("type", "get");
        if (bodyTag != null) {
            createXIMSSXML(bodyTag, bodyNamespace, xmlRequest);
        }
        return xmlRequest;
    }

    /**
     * Auto-login is allowed only while the service is alive, no session is connected, no login is
     * running and the user has auto-login enabled.
     */
    private static boolean shouldTryAutoLogin() {
        return wService != null && !isConnectedToServer() && !isLoginInProgress() && AppSettings.getAutoLogin();
    }

    /**
     * If the network is down, the attempt is retried after 600 seconds. A connectivity broadcast
     * can replace that wait with an immediate attempt.
     */
    private static void tryAutoLogin() {
        if (shouldTryAutoLogin()) {
            if (isNetworkConnected()) {
                DebugLog.info("auto-login attempt");
                login(AppSettings.getServerAddress(), AppSettings.getSecureMode(), AppSettings.getUserName(), AppSettings.getPassword());
                return;
            }
            DebugLog.info("network is down, delaying auto-login");
            scheduleAutoLogin(600);
        }
    }

    private static void cancelAutoLogin() {
        if (theLoopHandler != null) {
            theLoopHandler.removeCallbacks(autoLoginTask);
        }
    }

    /**
     * The delay is converted from seconds to milliseconds; for example, 15 becomes 15000.
     * Cancelling first keeps only one pending attempt on the Handler.
     */
    private static void scheduleAutoLogin(int delayInSeconds) {
        cancelAutoLogin();
        if (theLoopHandler != null) {
            theLoopHandler.postDelayed(autoLoginTask, delayInSeconds * 1000);
        }
    }

    public static void startContactsSync() {
        ContactsSync.synchronize();
    }

    /**
     * An option matches when its trimmed text equals the name exactly, with case counted. For
     * example, " Foo " matches "Foo" but "foo" does not.
     */
    static boolean hasStatusOption(Element xmlData, String optionName) {
        NodeList options = xmlData.getElementsByTagName("option");
        for (int i = 0; i < options.getLength(); i++) {
            String option = XMLUtils.getTextContent(options.item(i));
            if (!TextUtils.isEmpty(option) && option.trim().equals(optionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the sync id together with the tables means the next contacts sync starts again from
     * nothing.
     */
    private static void cleanupLocalDatabase() {
        DebugLog.info("clearing local database");
        theEntityManager.deleteAll(CGPContact.class);
        theEntityManager.deleteAll(Chat.class);
        theEntityManager.deleteAll(CGPMessage.class);
        AppSettings.clearSyncID();
    }

    /**
     * Returns whether the keyguard was restricting input when called. Only in that case is the
     * lock disabled and a secure exit requested, and the exit result is only logged.
     */
    static boolean unlockKeyGuard() {
        boolean guarded = true;
        if (theKeyGuardManager == null || !theKeyGuardManager.inKeyguardRestrictedInputMode()) {
            guarded = false;
        }
        if (guarded) {
            try {
                theKeyGuardLock.disableKeyguard();
                theKeyGuardDisabled = true;
            } catch (Exception err) {
                DebugLog.err("failed disabled keyguard", err);
            }
            theKeyGuardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                public void onKeyguardExitResult(boolean success) {
                    DebugLog.info("KeyGuard was " + (success ? "" : "not ") + "unlocked");
                }
            });
        }
        return guarded;
    }

    /**
     * Only re-enables the keyguard if unlockKeyGuard disabled it, then clears the flag so that
     * repeated calls do nothing.
     */
    public static void relockKeyguard() {
        if (theKeyGuardDisabled) {
            theKeyGuardLock.reenableKeyguard();
            theKeyGuardDisabled = false;
        }
    }

    /**
     * Callers pass a delta. setLock runs whenever the count lands on 1 and releaseLock when it
     * lands on 0; for example, +1 gives 1 and locks, then -1 gives 0 and releases. Without a
     * proximity manager the count is not changed.
     */
    public static void changeProximityLock(int value) {
        if (theProximityManager != null) {
            DebugLog.info("Proximity Lock counter:" + proximityLockCounter + " -> " + (proximityLockCounter + value));
            proximityLockCounter += value;
            if (proximityLockCounter == 1) {
                theProximityManager.setLock();
            } else if (proximityLockCounter == 0) {
                theProximityManager.releaseLock();
            }
        }
    }

    /**
     * Counts only Wi-Fi and mobile networks as connected, and returns false when the service is
     * not running.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        if (wService != null) {
            ConnectivityManager connectivity = (ConnectivityManager) wService.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {
                connected = true;
            }
        }
        return connected;
    }
}
