/*
 * Posts and cancels status bar notifications through a context and NotificationManager held in
 * static fields, so init must run before any other method. Each kind of notification has its own
 * fixed ID, so posting again replaces the previous one of that kind. Chat invitations also carry
 * the room as a tag, which keeps one notification per room. build gives every notification the
 * same base: icon, ticker, title, text, timestamp and a PendingIntent that starts the given
 * activity in a new task.
 */
package com.dalnono.prontoapp.android.svc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.view.LoginActivity;
import com.dalnono.prontoapp.android.view.im.ChatAccept;
import com.dalnono.prontoapp.android.view.im.ChatActivity;

/**
 * The status bar notifications: the ongoing status, server alerts, new IMs and chat invitations.
 */
public class Notifier {
    private static final int STATUS = 1;
    private static final int SERVER_ALERT = 2;
    private static final int NEW_IMS = 3;
    private static final int CHAT_INVITATION = 4;

    private static Context theContext;
    private static NotificationManager theManager;

    public static void init(Context ctx) {
        theContext = ctx;
        theManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
     * code and a matching intent, so a notification opens with the data it was last posted with.
     */
    private static Notification.Builder build(int icon, String title, String text, Intent intent, int requestCode) {
        return new Notification.Builder(theContext).setSmallIcon(icon).setTicker(text)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(theContext, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Several presences share one tray icon; a null or unrecognized presence falls through to the
     * offline icon.
     */
    private static int getPresenceIcon(String presence) {
        if (Presence.Online.equals(presence)) {
            return R.drawable.tray_online;
        }
        if (Presence.Away.equals(presence) || Presence.OutLunch.equals(presence) || Presence.BeBack.equals(presence)) {
            return R.drawable.tray_away;
        }
        if (Presence.Busy.equals(presence) || Presence.InMeeting.equals(presence)) {
            return R.drawable.tray_busy;
        }
        return Presence.OnPhone.equals(presence) ? R.drawable.tray_onphone : R.drawable.tray_offline;
    }

    public static void updateStatus(String presence) {
        int icon = getPresenceIcon(presence);
        String text = Presence.getName(theContext, presence, false);
        // Login in progress takes precedence over a network problem, and either one overrides the
        // icon and text derived from the presence.
        if (Core.isLoginInProgress()) {
            icon = R.drawable.tray_logging_in;
            text = theContext.getString(R.string.presenceLoggingIn);
        } else if (Core.hasNetworkProblem()) {
            icon = R.drawable.tray_network_error;
            text = theContext.getString(R.string.presenceNetworkError);
        }
        // LoginActivity leads to the main screen when a session is there
        theManager.notify(STATUS, build(icon, theContext.getString(R.string.applicationName), text,
                new Intent(theContext, LoginActivity.class), 0).setOngoing(true).getNotification());
    }

    public static void cancelStatus() {
        theManager.cancel(STATUS);
    }

    public static void showServerAlert(String text) {
        theManager.notify(SERVER_ALERT, build(R.drawable.tray_alert, theContext.getString(R.string.serverAlertTitle), text,
                new Intent(theContext, LoginActivity.class), 0).setAutoCancel(true).getNotification());
    }

    public static void cancelServerAlert() {
        theManager.cancel(SERVER_ALERT);
    }

    /**
     * Posting under the same NEW_IMS ID updates the single unread notification: the title switches
     * to the plural string when count is above 1, and count is shown as its number.
     */
    static void showNewIMs(String chatPeer, String text, int count) {
        theManager.notify(NEW_IMS, build(R.drawable.tray_im, theContext.getString(count > 1 ? R.string.messageNewIMs : R.string.messageNewIM), text,
                new Intent(theContext, ChatActivity.class).putExtra(Core.Extra.chatID, chatPeer), 0).setNumber(count)
                .setSound(Uri.parse("android.resource://" + theContext.getPackageName() + "/" + R.raw.im))
                .setAutoCancel(true).getNotification());
    }

    public static void cancelNewIMs() {
        theManager.cancel(NEW_IMS);
    }

    /**
     * Each room is posted with its peer as the tag, so invitations to different rooms coexist. The
     * peer's hash is the request code: intents that differ only in extras match, so with a shared
     * code FLAG_UPDATE_CURRENT would make every invitation open the latest room.
     */
    public static void showChatInvitation(String roomPeer, String reason, String inviter) {
        // one notification for each room
        theManager.notify(roomPeer, CHAT_INVITATION, build(R.drawable.tray_im, theContext.getString(R.string.applicationName),
                inviter + " " + theContext.getString(R.string.groupChatInvite) + " " + roomPeer,
                new Intent(theContext, ChatAccept.class).putExtra(Core.Extra.chatID, roomPeer)
                        .putExtra(Core.Extra.mode, reason).putExtra(Core.Extra.email, inviter), roomPeer.hashCode())
                .setAutoCancel(true).getNotification());
    }
}
