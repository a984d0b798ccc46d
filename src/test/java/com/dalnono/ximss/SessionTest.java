package com.dalnono.ximss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnono.stubs.ximss.XimssServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

// Session against the XIMSS server stand-in on a free port of 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private XimssServer server;
    /**
     * onLogin fills this with either the new Session or the error code string, not both.
     */
    private final BlockingQueue<Object> logins = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    // the callbacks, in the forms the app's classes have (on this test's instance, as Call's are)
    public void onLogin(Session session, String errorCode) {
        logins.add(errorCode == null ? session : errorCode);
    }

    public void onData(Element xmlData, Element request) {
        events.add("data " + xmlData.getTagName() + " " + xmlData.getTextContent());
    }

    public void onFinal(String errorCode, Element request) {
        events.add(request.getTagName() + " " + errorCode);
    }

    /**
     * Returns the message rather than null; onAttr's null return is what lets a message go on to
     * the next processor.
     */
    public Object onAny(Element message) {
        events.add("any " + message.getTagName());
        return message;
    }

    public Object onTag(Element message) {
        events.add("tag " + message.getTagName() + " " + message.getAttribute("userName") + message.getAttribute("folder"));
        return message;
    }

    public Object onAttr(Element message) {
        events.add("attr " + message.getAttribute("folder"));
        return null;
    }

    /**
     * Records whether the error is fatal and hands the same flag back to Session.
     */
    public Boolean onNetworkError(Boolean isFatal, Integer timeElapsed) {
        events.add("network error " + isFatal);
        return isFatal;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which login reads back through getPort().
        server = new XimssServer(0, data.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object login(String user, String password) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("serverName", "127.0.0.1:" + server.getPort());
        params.put("secureMode", "NO");
        params.put("userName", user);
        params.put("password", password);
        params.put("binding", "HTTP");
        params.put("GETWait", "40");
        Session.create(params, this, "onLogin");
        return logins.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Every account used here has the password user + "-pw". The processor with no tag gets the
     * messages no other processor matches, and the one for "session" gets the session message.
     * That message is held since login and delivered only once start() runs, so both processors
     * are registered first.
     */
    private Session start(String user) throws Exception {
        Session session = (Session) login(user, user + "-pw");
        session.setNetworkErrorProcessor(this, "onNetworkError", 10);
        session.setAsyncProcessor(this, "onAny", null, null, null);
        session.setAsyncProcessor(this, "onTag", "session", null, null);
        session.start();
        return session;
    }

    /**
     * Returns null after 10 seconds without an event, which then fails the assertEquals comparing
     * it.
     */
    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginHoldsTheSessionMessageUntilStart() throws Exception {
        Session session = start("alice");
        assertEquals("tag session alice@pronto.example", next());
        assertTrue(session.getSessionURL().matches("http://127\\.0\\.0\\.1:\\d+/Session/\\w+/"));
    }

    @Test
    public void loginRefused() throws Exception {
        // A wrong password and a missing account give different error codes.
        assertEquals("incorrect password or account name", login("alice", "wrong"));
        assertEquals("unknown account", login("nobody", "x"));
    }

    @Test
    public void signupMakesAnAccountOnce() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("serverName", "127.0.0.1:" + server.getPort());
        // The first signup of dave returns null; repeating it returns the error code.
        for (String expected : new String[] {null, "account already exists"}) {
            Element signup = Session.preCreateXMLNode("signup");
            signup.setAttribute("userName", "dave");
            signup.setAttribute("password", "dave-pw");
            // preSession needs only serverName here, since signup happens before any login.
            assertEquals(expected, Session.preSession(params, new Element[] {signup}, this, new String[] {null}));
        }
        assertTrue(login("dave", "dave-pw") instanceof Session);
    }

    @Test
    public void dataComesBeforeTheFinalResponse() throws Exception {
        Session session = start("alice");
        // Consumes the session message from start, so the queue then holds only what the requests
        // cause.
        next();
        session.sendRequest(session.createXMLNode("readStatus"), this, "onData", "onFinal", true);
        Element fileRead = session.createXMLNode("fileRead");
        fileRead.setAttribute("fileName", "profile.vcf");
        session.sendRequest(fileRead, this, "onData", "onFinal", true);
        // readStatus's data callback comes before its final one, and both come before fileRead
        // completes. The missing file ends in the error code alone, with no data callback.
        assertEquals("data status MobilePronto", next());
        assertEquals("readStatus null", next());
        assertEquals("fileRead file is not found", next());
    }

    @Test
    public void requestsCompleteInSubmissionOrderAndWaitForAFlush() throws Exception {
        Session session = start("alice");
        next();
        // false keeps a request queued, so nothing completes within 500 ms. The noop sent with
        // true flushes all three, and their finals arrive in submission order.
        session.sendRequest(session.createXMLNode("readTime"), this, null, "onFinal", false);
        session.sendRequest(session.createXMLNode("prefsRead"), this, null, "onFinal", false);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        session.sendRequest(session.createXMLNode("noop"), this, null, "onFinal", true);
        assertEquals("readTime null", next());
        assertEquals("prefsRead null", next());
        assertEquals("noop null", next());
    }

    @Test
    public void asyncMessagesGoToTheMostSpecificProcessorFirst() throws Exception {
        Session session = start("alice");
        next();
        // Registers a tag processor for folderReport and attribute processors for folder=INBOX and
        // folder=gone; folder=gone is then registered again with a null method. The assertions
        // show INBOX going to onAttr and then onTag, "other" and "gone" reaching onTag directly,
        // and alert matching only the catch-all.
        session.setAsyncProcessor(this, "onTag", "folderReport", null, null);
        session.setAsyncProcessor(this, "onAttr", "folderReport", "folder", "INBOX");
        session.setAsyncProcessor(this, "onAttr", "folderReport", "folder", "gone");
        session.setAsyncProcessor(this, null, "folderReport", "folder", "gone");
        for (String folder : new String[] {"INBOX", "other", "gone"}) {
            Element message = XimssServer.newDocument().createElement("folderReport");
            message.setAttribute("folder", folder);
            server.push("alice", message);
        }
        server.push("alice", XimssServer.newDocument().createElement("alert"));
        // onAttr returns null: the message goes on to the tag's processor
        assertEquals("attr INBOX", next());
        assertEquals("tag folderReport INBOX", next());
        assertEquals("tag folderReport other", next());
        assertEquals("tag folderReport gone", next());
        assertEquals("any alert", next());
    }

    @Test
    public void closeEndsTheSessionAndFailsLaterRequests() throws Exception {
        Session session = start("alice");
        next();
        // After close, a new request fails with communication error. The loop waits up to 50 x 100
        // ms = 5 s for the server to drop alice's session. No network error callback may follow a
        // close the client asked for.
        session.close(null, null);
        session.sendRequest(session.createXMLNode("noop"), this, null, "onFinal", true);
        assertEquals("noop communication error", next());
        for (int i = 0; i < 50 && !server.getSessions(server.getAccount("alice")).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.getSessions(server.getAccount("alice")).isEmpty());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSessionKilledByTheServerIsFatal() throws Exception {
        Session first = start("alice");
        next();
        // Binding the first session as clientID phone and then leaving a readTime unflushed gives
        // it a pending request. The second session binds the same clientID with mode kill, after
        // which the first one's readTime fails with communication error and its network error
        // processor gets isFatal true.
        Element bind = first.createXMLNode("signalBind");
        bind.setAttribute("clientID", "phone");
        first.sendRequest(bind, this, null, "onFinal", true);
        assertEquals("signalBind null", next());
        first.sendRequest(first.createXMLNode("readTime"), this, null, "onFinal", false);
        Session second = start("alice");
        next();
        bind = second.createXMLNode("signalBind");
        bind.setAttribute("clientID", "phone");
        bind.setAttribute("mode", "kill");
        second.sendRequest(bind, this, null, "onFinal", true);
        // the two sessions call back on their own threads: only each one's order is fixed
        List<String> got = new ArrayList<String>(Arrays.asList(next(), next(), next()));
        // Removing the second session's result leaves the first session's two events, whose order
        // is fixed.
        assertTrue(got.remove("signalBind null"));
        assertEquals(Arrays.asList("readTime communication error", "network error true"), got);
    }
}
