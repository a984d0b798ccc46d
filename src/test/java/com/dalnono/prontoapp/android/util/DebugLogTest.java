/*
 * Checks the two paths of DebugLog.sendCrashReport. Without text, it opens the screen where the
 * user writes some. With text, it starts a send whose text is the user's words followed by the
 * log.
 */
package com.dalnono.prontoapp.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void reportAsksForTheUsersText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugLog.sendCrashReport(activity, false, null);
        assertEquals("com.dalnono.prontoapp.android.view.CrashlogActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportSendsTextAndLog() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("password", "***");
        DebugLog.info("logging in");
        // The map is logged under its message as one indented key=value line per entry.
        DebugLog.debug("login parameters:", params);
        // A null message with no exception is logged as the word null.
        DebugLog.err(null, null);
        DebugLog.err("login failed", new IllegalStateException("no route"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugLog.sendCrashReport(activity, true, "it hung");
        // The started intent carries the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(text, text.startsWith("it hung\n"));
        // (?s) lets .* cross lines. Each entry has a level letter after its prefix, and an
        // exception follows its message on the next line as class: message.
        assertTrue(text, text.matches("(?s).* I logging in\n.* D login parameters:\n  password=\\*\\*\\*\n.* E null\n"
                + ".* E login failed\njava.lang.IllegalStateException: no route\n.*"));
    }
}
