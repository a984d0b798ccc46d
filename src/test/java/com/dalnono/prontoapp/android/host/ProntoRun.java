package com.dalnono.prontoapp.android.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a user would (not a test; surefire runs it only when asked):
 *   mvn test -Dtest=ProntoRun -Dpronto.user=alice -Dpronto.password=alice-pw [-Dpronto.server=host:port] [-Dpronto.log]
 * Without -Dpronto.server the XIMSS stand-in is started on 127.0.0.1; -Dpronto.log shows the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ProntoRun {
    @Test
    public void run() throws Exception {
        ProntoHost host = new ProntoHost();
        host.launch();
        host.print("started");
        String user = System.getProperty("pronto.user");
        // Without -Dpronto.user no login is tried. A missing password is sent as an empty string
        // rather than null.
        if (user != null) {
            host.login(user, System.getProperty("pronto.password", ""));
            host.print("after Login, as " + user);
        }
        host.close();
        host.print("closed");
    }
}
