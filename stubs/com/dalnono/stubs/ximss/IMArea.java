/*
 * STAND-IN, not the product: the instant-message area of the XIMSS server stand-in
 * (see XimssServer). sendIM goes to the live sessions of the peer account that asked
 * for IMs (signalBind readIM), or only to the one bound with the request's clientID if
 * that one is live, as an async readIM: peer = the sender, clientID = the sender's
 * device, type and the children (body, gone, x ...) as sent. A message with a body for
 * an account with no such session is kept (offlineIM.xml in its folder) and delivered
 * at its next signalBind readIM, with a <delay stamp> (XEP-0203) of when it came. An IM
 * to an address that is no account comes back to the sending session as an async
 * errorIM with the request's peer and iqid. An IM to a room of the conference service goes to MUCArea.
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class IMArea {

    private final XimssServer server;

    IMArea(XimssServer server) {
        this.server = server;
    }

    public String sendIM(Request r) throws Exception {
        String peer = r.xml.getAttribute("peer");
        if (MUCArea.isService(peer)) {
            return server.mucArea.message(r);
        }
        Account account = server.getAccount(peer);
        if (account == null) {
            Element error = XimssServer.newDocument().createElement("errorIM");
            error.setAttribute("peer", peer);
            error.setAttribute("iqid", r.xml.getAttribute("iqid"));
            error.setAttribute("errorText", "unknown account");
            r.session.push(error);
            return null;
        }
        Element message = XimssServer.newDocument().createElement("readIM");
        message.setAttribute("peer", r.session.account.name);
        if (r.session.binding != null) {
            message.setAttribute("clientID", r.session.binding.getAttribute("clientID"));
        }
        if (r.xml.hasAttribute("type")) {
            message.setAttribute("type", r.xml.getAttribute("type"));
        }
        for (Element child : MailboxArea.children(r.xml)) {
            message.appendChild(message.getOwnerDocument().importNode(child, true));
        }
        List<ServerSession> readers = new ArrayList<>();
        for (ServerSession session : server.getSessions(account)) {
            if (session.binding != null && session.binding.hasAttribute("readIM")) {
                readers.add(session);
            }
        }
        List<ServerSession> device = new ArrayList<>();
        for (ServerSession session : readers) {
            if (session.binding.getAttribute("clientID").equals(r.xml.getAttribute("clientID"))) {
                device.add(session);
            }
        }
        for (ServerSession session : device.isEmpty() ? readers : device) {
            session.push(message);
        }
        if (readers.isEmpty() && MailboxArea.text(r.xml, "body") != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Element delay = message.getOwnerDocument().createElement("delay");
            delay.setAttribute("xmlns", "urn:xmpp:delay");
            delay.setAttribute("stamp", format.format(new Date()));
            message.appendChild(delay);
            synchronized (IMArea.class) {
                Element kept = kept(account);
                kept.appendChild(kept.getOwnerDocument().importNode(message, true));
                Files.write(new File(account.folder, "offlineIM.xml").toPath(), XimssServer.toText(kept).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /** A session asked for IMs (signalBind readIM): the IMs kept for its account go to it. */
    static void deliverKept(ServerSession session) throws Exception {
        synchronized (IMArea.class) {
            for (Element message : MailboxArea.children(kept(session.account))) {
                session.push(message);
            }
            new File(session.account.folder, "offlineIM.xml").delete();
        }
    }

    private static Element kept(Account account) throws Exception {
        File file = new File(account.folder, "offlineIM.xml");
        return file.exists() ? XimssServer.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : XimssServer.newDocument().createElement("offlineIM");
    }
}
