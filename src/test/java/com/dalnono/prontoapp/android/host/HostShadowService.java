package com.dalnono.prontoapp.android.host;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Host: Android of the app's era takes startForeground(0, null) (BaseActivity) as "not in the
 * foreground"; Robolectric's service shadow would fail on the missing notification.
 */
@Implements(Service.class)
public class HostShadowService extends ShadowService {
    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        // Id 0 is skipped without calling the shadow. Any other id goes to Robolectric unchanged.
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
