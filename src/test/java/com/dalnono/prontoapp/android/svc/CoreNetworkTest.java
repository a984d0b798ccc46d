/*
 * Runs the app against the XIMSS server from ProntoHost.server() and breaks the connection on
 * purpose, to check how Core reports and heals it. start() registers a receiver for the three
 * network broadcasts before logging in, so every one sent during the session is recorded in order.
 * Each is stored by its action name without Core.IntentPrefix, along with its target package. One
 * test stops and restarts the listener while the session is kept on the server. The other also
 * closes the server's sessions, so the client must log in anew. Both reopen the same port, so the
 * client finds the server at its old address.
 */
package com.dalnono.prontoapp.android.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.stubs.ximss.LoginArea;
import com.dalnono.stubs.ximss.ServerSession;
import com.dalnono.stubs.ximss.XimssServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreNetworkTest {
    private ProntoHost host;
    private XimssServer server;
    private int port;
    // the network broadcasts as the screens get them, and the packages they were sent to
    private final List<String> received = new ArrayList<String>();
    private final Set<String> packages = new HashSet<String>();

    @Before
    public void start() throws Exception {
        host = new ProntoHost();
        server = ProntoHost.server();
        port = server.getPort();
        IntentFilter filter = new IntentFilter(Core.Broadcast.networkProblem);
        filter.addAction(Core.Broadcast.networkRecovered);
        filter.addAction(Core.Broadcast.networkFailure);
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(Core.IntentPrefix.length()));
                packages.add(intent.getPackage());
            }
        }, filter);
        host.login("alice", "alice-pw");
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void networkLossIsReportedThenRecovered() throws Exception {
        String sessionId = Core.getSessionId();
        server.stopListening();
        host.waitFor("the network problem", () -> received.contains("networkProblem"));
        assertEquals("Pronto: Network problem", host.notification(1));
        server.listen(port);
        // the client sees the network back with its next exchange: here the server's alert ends the long poll
        LoginArea.alert(server, "alice", "Maintenance at noon");
        host.waitFor("the recovery", () -> received.contains("networkRecovered") && host.notification(2) != null);
        assertEquals("Pronto: Online", host.notification(1));
        assertEquals("Server alert: Maintenance at noon", host.notification(2));
        // The same session ID shows the session came through the outage instead of being replaced.
        assertEquals(sessionId, Core.getSessionId());
        assertTrue(Core.isSessionInProgress());
        // no other app hears them
        assertEquals(Collections.singleton(host.app.getPackageName()), packages);
    }

    @Test
    public void lostSessionIsClosedAndLoggedInAgain() throws Exception {
        String sessionId = Core.getSessionId();
        // the server restarts: it stops answering and its sessions are gone when it is back
        server.stopListening();
        // Closing every session of the account while the listener is down acts as a server restart
        // that lost them.
        for (ServerSession session : server.getSessions(server.getAccount("alice"))) {
            session.close();
        }
        host.waitFor("the network problem", () -> Core.hasNetworkProblem());
        server.listen(port);
        // Waits for a running session under a new ID, which only a fresh login gives.
        host.waitFor("the new session", () -> Core.isSessionInProgress() && !sessionId.equals(Core.getSessionId()));
        // a reply already on its way when the network went may still come in between
        assertEquals("networkProblem", received.get(0));
        // Failure, not recovery, is the last event, because the old session is gone; the new
        // session still appears by itself.
        assertEquals("networkFailure", received.get(received.size() - 1));
        assertTrue(host.top() instanceof MainActivity);
        // There is exactly one session on the server: the new login, with no leftover or
        // duplicate.
        assertEquals(1, server.getSessions(server.getAccount("alice")).size());
        assertEquals("Pronto: Online", host.notification(1));
    }
}
