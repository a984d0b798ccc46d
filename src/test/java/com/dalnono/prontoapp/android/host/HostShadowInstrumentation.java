package com.dalnono.prontoapp.android.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host: on a device a result goes back to the activity that called startActivityForResult.
 * Robolectric records the intents started, but not who started them: this keeps the calling
 * activity of each, for ProntoHost.
 */
@Implements(Instrumentation.class)
public class HostShadowInstrumentation extends ShadowInstrumentation {
    /**
     * Keyed by identity, so takeCaller must get the very Intent object that was started.
     * Synchronized because activities may be started from several threads.
     */
    private static final Map<Intent, Activity> callers = Collections.synchronizedMap(new IdentityHashMap<Intent, Activity>());

    @Implementation
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        // A start without a calling activity is not recorded, so takeCaller returns null for it.
        if (target != null) {
            callers.put(intent, target);
        }
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /** The activity that started this intent, or null when the app's context or the system did. */
    public static Activity takeCaller(Intent intent) {
        // Removing the entry means each caller is taken once, and the map does not keep finished
        // activities alive.
        return callers.remove(intent);
    }
}
