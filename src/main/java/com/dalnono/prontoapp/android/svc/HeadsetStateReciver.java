package com.dalnono.prontoapp.android.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the wired headset state (HEADSET_PLUG) to Core: the automatic AECM mode depends on it.
 */
public class HeadsetStateReciver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Core.setHeadsetState(intent.getIntExtra("state", 0) == 1);
    }
}
