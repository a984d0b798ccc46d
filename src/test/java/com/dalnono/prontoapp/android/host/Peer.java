/*
 * Logs a second account in over Session and turns its asynchronous callbacks into blocking calls
 * for a test. The constructor waits up to 20 s for onLogin to pass either the session or an error
 * code through a queue, then routes async messages to onMessage. send and await scan lists shared
 * with the callbacks under the messages monitor, waking on notifyAll or every 100 ms, and fail
 * after 20 s. reader and addToBook log in through ProntoHost.
 */
package com.dalnono.prontoapp.android.host;

import com.dalnono.stubs.ximss.XimssServer;
import com.dalnono.ximss.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * Another account on the same server, for a test to act as the other party (the caller,
 * the one who chats back, ...): logged in over the project's own Session class.
 */
public class Peer {
    public final Session session;
    /**
     * Carries onLogin's outcome to the thread waiting in the constructor.
     */
    private final BlockingQueue<Object> login = new LinkedBlockingQueue<Object>();
    /**
     * Async messages and data elements that no await has taken yet; its monitor also guards
     * results.
     */
    private final List<Element> messages = new ArrayList<Element>();
    /**
     * Finished requests as "tag:errorCode"; a null errorCode becomes the text "null" through
     * concatenation.
     */
    private final List<String> results = new ArrayList<String>();

    public Peer(String server, String user, String password) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("serverName", server);
        params.put("secureMode", "NO");
        params.put("userName", user);
        params.put("password", password);
        params.put("loginMethod", "auto");
        params.put("binding", "HTTP");
        params.put("useCookie", "NO");
        params.put("fixedIP", "NO");
        params.put("GETWait", "40");
        // Session.create calls onLogin on this object by its name.
        Session.create(params, this, "onLogin");
        // poll gives null after 20 s; null is not a Session, so the error then reads "peer login
        // failed: null".
        Object result = login.poll(20, TimeUnit.SECONDS);
        if (!(result instanceof Session)) {
            throw new AssertionError("peer login failed: " + result);
        }
        session = (Session) result;
        session.setAsyncProcessor(this, "onMessage", null, null, null);
        session.start();
    }

    /** A new account of the stand-in, logged in as a client that reads IMs (signalBind readIM). */
    public static Peer reader(String user) throws Exception {
        // The password is the user plus "-pw", e.g. "bob" logs in with "bob-pw".
        ProntoHost.server().addAccount(user, user + "-pw", "MobilePronto", "");
        Peer peer = ProntoHost.peer(user, user + "-pw");
        Element bind = peer.request("signalBind");
        bind.setAttribute("clientID", user + "-phone");
        bind.setAttribute("readIM", "1");
        // send returns null on success, otherwise the error text.
        if (peer.send(bind) != null) {
            throw new AssertionError("signalBind refused");
        }
        return peer;
    }

    /** As another client of the account: appends this vCard to its address book ($Contacts$). */
    public static void addToBook(String user, String password, String vCard) throws Exception {
        Peer peer = ProntoHost.peer(user, password);
        Element append = peer.request("contactAppend");
        append.setAttribute("targetMailbox", "$Contacts$");
        // importNode copies the parsed vCard into the request's own document, because DOM will not
        // append a node owned by another document.
        append.appendChild(append.getOwnerDocument().importNode(XimssServer.parse(vCard), true));
        if (peer.send(append) != null) {
            throw new AssertionError("contactAppend refused");
        }
        peer.close();
    }

    public void onLogin(Session newSession, String errorCode) {
        // The constructor tells the two outcomes apart by type.
        login.add(errorCode == null ? newSession : errorCode);
    }

    public Object onMessage(Element message) {
        synchronized (messages) {
            messages.add(message);
            messages.notifyAll();
        }
        return message;
    }

    public void onData(Element data, Element request) {
        onMessage(data);
    }

    public void onFinal(String errorCode, Element request) {
        synchronized (messages) {
            results.add(request.getTagName() + ":" + errorCode);
            messages.notifyAll();
        }
    }

    public Element request(String tag) {
        return session.createXMLNode(tag);
    }

    /** Sends a request and waits for its response; returns the errorText or null. */
    public String send(Element request) throws Exception {
        // Results are matched by tag name alone, so the first finished request with the same tag
        // answers this call.
        String key = request.getTagName() + ":";
        session.sendRequest(request, this, "onData", "onFinal", true);
        synchronized (messages) {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                for (String result : results) {
                    if (result.startsWith(key)) {
                        // The method returns right after this removal, so the loop's iterator is
                        // not used again.
                        results.remove(result);
                        String error = result.substring(key.length());
                        // E.g. "signalBind:null" yields "null", returned as null; any other text
                        // is returned as the error.
                        return "null".equals(error) ? null : error;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no response to " + key);
                }
                // wait releases the monitor so the callbacks can add and notify; the 100 ms bound
                // lets the deadline be checked.
                messages.wait(100);
            }
        }
    }

    /** Waits for an async message (or data) with this tag and, if given, this attribute value. */
    public Element await(String tag, String attrName, String attrValue) throws Exception {
        synchronized (messages) {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                for (Element message : messages) {
                    // A null attrName matches any element with the tag; given an attrName,
                    // attrValue must not be null.
                    if (message.getTagName().equals(tag) && (attrName == null || attrValue.equals(message.getAttribute(attrName)))) {
                        messages.remove(message);
                        return message;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no <" + tag + "> came to the peer");
                }
                messages.wait(100);
            }
        }
    }

    /** Calls an address from this account (callStart on outleg1, with an SDP offering PCMU); fails if it is refused. */
    public void ring(String callee) throws Exception {
        Element start = request("callStart");
        start.setAttribute("callLeg", "outleg1");
        start.setAttribute("peer", callee);
        // appendChild returns the node it added, so attributes can be set on it.
        Element sdp = (Element) start.appendChild(request("sdp"));
        sdp.setAttribute("ip", "[127.0.0.1]");
        sdp.setAttribute("origIP", "[127.0.0.1]");
        sdp.setAttribute("sessionID", "1");
        sdp.setAttribute("sessionVersion", "1");
        Element media = (Element) sdp.appendChild(request("media"));
        media.setAttribute("media", "audio");
        media.setAttribute("ip", "[127.0.0.1]:40000");
        media.setAttribute("protocol", "RTP/AVP");
        media.setAttribute("direction", "sendrecv");
        Element codec = (Element) media.appendChild(request("codec"));
        // RTP payload type 0 is PCMU at 8000 Hz.
        codec.setAttribute("id", "0");
        codec.setAttribute("name", "PCMU/8000");
        String error = send(start);
        if (error != null) {
            throw new AssertionError("callStart refused: " + error);
        }
    }

    public void close() throws Exception {
        session.close(null, null);
    }
}
