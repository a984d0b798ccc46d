/*
 * Writes each message to the Android log under the tag "Pronto" and keeps the last 1000 lines in
 * memory, each stamped with its time and level. sendCrashReport with send=false opens
 * CrashlogActivity. With send=true it joins the user's text, the device model and the kept lines
 * into a share intent.
 */
package com.dalnono.prontoapp.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.view.CrashlogActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class DebugLog {

    public static final String TAG = "Pronto";

    // the last lines logged, sent with a crash report
    private static final int maxLines = 1000;
    private static final LinkedList<String> lines = new LinkedList<String>();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public static void info(String msg) {
        // A null message becomes "null" instead of being passed to Log.
        msg = String.valueOf(msg);
        Log.i(TAG, msg);
        remember("I", msg);
    }

    public static void debug(String msg) {
        msg = String.valueOf(msg);
        Log.d(TAG, msg);
        remember("D", msg);
    }

    public static void debug(String msg, Map<String, String> params) {
        // Each parameter goes on its own indented line: "start" with {id=7} logs "start\n  id=7".
        StringBuilder sb = new StringBuilder().append(msg);
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append("\n  ").append(param.getKey()).append('=').append(param.getValue());
        }
        debug(sb.toString());
    }

    public static void err(String msg, Throwable err) {
        msg = String.valueOf(msg);
        Log.e(TAG, msg, err);
        // The stack trace is kept with the message so that the crash report shows it; a null error
        // keeps only the message.
        remember("E", err == null ? msg : msg + '\n' + Log.getStackTraceString(err));
    }

    private static void remember(String level, String msg) {
        synchronized (lines) {
            // Formatting happens inside the lock because the shared SimpleDateFormat is not
            // thread-safe.
            lines.add(timeFormat.format(new Date()) + ' ' + level + ' ' + msg);
            // Keeps the list at maxLines: adding the 1001st line drops the oldest.
            if (lines.size() > maxLines) {
                lines.removeFirst();
            }
        }
    }

    private static String getLog() {
        StringBuilder sb = new StringBuilder();
        // The lines are copied under the lock, so a concurrent remember cannot change the list
        // during iteration.
        synchronized (lines) {
            for (String line : lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    // send=false: ask the user to describe the problem (CrashlogActivity),
    // send=true: hand the description and the log to the system's send intent
    public static void sendCrashReport(Context ctx, boolean send, String userText) {
        if (!send) {
            ctx.startActivity(new Intent(ctx, CrashlogActivity.class));
            return;
        }
        StringBuilder report = new StringBuilder();
        // A null description is left out, and the device line comes first.
        if (userText != null) {
            report.append(userText).append("\n\n");
        }
        report.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append("\n\n");
        report.append(getLog());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.menuSendCrashLogs));
        intent.putExtra(Intent.EXTRA_TEXT, report.toString());
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.menuSendCrashLogs)));
    }
}
