/*
 * STAND-IN, not the product: the roster and presence area of the XIMSS server stand-in
 * (see XimssServer). Each account's roster is kept in roster.txt in its folder, one
 * "peer subscription name" a line; rosterList sends it, rosterSet changes it (subscribe
 * adds the peer, remove drops it) and tells the account's live sessions with an async
 * rosterItem. presenceSet keeps the account's presence (none given: plain available)
 * and status while it has a live session, and sends `presence` to every live session of an account that has this one
 * in its roster (offline, or the last session ending, goes out as type="unavailable");
 * a session's first presenceSet also brings it the presence of its online roster peers.
 * iqSend iqid="rosterInfo" with a vCard get is answered with an async iqRead holding
 * the peer's profile.vcf. Presence and iqSend to the conference service or its rooms go to MUCArea,
 * disco#items and disco#info queries to DiscoArea.
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class RosterArea implements XimssServer.SessionEnd {

    private final XimssServer server;
    /** Account name -> {presence, status}, while the account has announced presence. */
    private final Map<String, String[]> presences = new ConcurrentHashMap<>();
    /** Sessions that have sent presence at least once. */
    private final Set<ServerSession> announced = ConcurrentHashMap.newKeySet();

    RosterArea(XimssServer server) {
        this.server = server;
    }

    public String rosterList(Request r) throws Exception {
        for (Map.Entry<String, String[]> item : roster(r.session.account).entrySet()) {
            Element data = r.data("rosterItem");
            data.setAttribute("peer", item.getKey());
            data.setAttribute("subscription", item.getValue()[0]);
            data.setAttribute("name", item.getValue()[1]);
        }
        return null;
    }

    public String rosterSet(Request r) throws Exception {
        Account account = r.session.account;
        String peer = r.xml.getAttribute("peer").toLowerCase();
        String subscription = r.xml.getAttribute("subscription");
        Element item = XimssServer.newDocument().createElement("rosterItem");
        item.setAttribute("peer", peer);
        synchronized (this) {
            Map<String, String[]> roster = roster(account);
            if ("remove".equals(subscription)) {
                if (roster.remove(peer) == null) {
                    return "unknown peer";
                }
                item.setAttribute("subscription", "remove");
            } else {
                String[] old = roster.get(peer);
                String name = r.xml.hasAttribute("name") ? r.xml.getAttribute("name") : old != null ? old[1] : "";
                String state = "subscribe".equals(subscription) || old == null ? "to" : old[0];
                roster.put(peer, new String[] {state, name});
                item.setAttribute("subscription", state);
                item.setAttribute("name", name);
            }
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String[]> entry : roster.entrySet()) {
                text.append(entry.getKey()).append(' ').append(entry.getValue()[0]).append(' ').append(entry.getValue()[1]).append('\n');
            }
            Files.write(new File(account.folder, "roster.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        }
        server.push(account.name, item);
        String[] presence = presences.get(XimssServer.fullName(peer));
        if (presence != null && !"remove".equals(subscription)) {
            for (ServerSession session : server.getSessions(account)) {
                session.push(presenceMessage(peer, presence));
            }
        }
        return null;
    }

    public String presenceSet(Request r) throws Exception {
        if (r.xml.hasAttribute("peer")) {
            return MUCArea.isService(r.xml.getAttribute("peer")) ? server.mucArea.presence(r) : "unknown peer";
        }
        Account account = r.session.account;
        String[] old = presences.get(account.name);
        String state = MailboxArea.text(r.xml, "presence");
        String status = MailboxArea.text(r.xml, "status");
        String[] presence = {state, status != null ? status : old != null ? old[1] : ""};
        presences.put(account.name, presence);
        fanOut(account, presence);
        if (announced.add(r.session)) {
            for (String peer : roster(account).keySet()) {
                String[] peerPresence = presences.get(XimssServer.fullName(peer));
                if (peerPresence != null) {
                    r.session.push(presenceMessage(peer, peerPresence));
                }
            }
        }
        return null;
    }

    /** Answers a vCard get with an async iqRead carrying the peer's profile. */
    public String iqSend(Request r) throws Exception {
        if (DiscoArea.isDisco(r.xml)) {
            return DiscoArea.iq(server, r);
        }
        if (MUCArea.isService(r.xml.getAttribute("peer"))) {
            return server.mucArea.iq(r);
        }
        List<Element> query = MailboxArea.children(r.xml);
        if (!"rosterInfo".equals(r.xml.getAttribute("iqid")) || query.isEmpty() || !query.get(0).getTagName().equals("vCard")) {
            return "unsupported iq";
        }
        String peer = r.xml.getAttribute("peer");
        Element reply = XimssServer.newDocument().createElement("iqRead");
        reply.setAttribute("peer", peer);
        reply.setAttribute("iqid", "rosterInfo");
        Account account = server.getAccount(peer);
        if (account == null) {
            reply.setAttribute("type", "error");
        } else {
            reply.setAttribute("type", "result");
            File profile = new File(account.folder, "profile.vcf");
            reply.appendChild(profile.isFile()
                    ? VCards.toXML(new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8), reply.getOwnerDocument())
                    : reply.getOwnerDocument().createElement("vCard"));
        }
        r.session.push(reply);
        return null;
    }

    /** The account's last live session has ended: it goes unavailable. */
    public void sessionClosed(ServerSession session) {
        announced.remove(session);
        if (server.getSessions(session.account).isEmpty() && presences.remove(session.account.name) != null) {
            fanOut(session.account, new String[] {"offline", ""});
        }
    }

    private void fanOut(Account account, String[] presence) {
        for (ServerSession session : server.getSessions()) {
            if (session.account != account && roster(session.account).containsKey(account.name)) {
                session.push(presenceMessage(account.name, presence));
            }
        }
    }

    private Element presenceMessage(String peer, String[] presence) {
        Element message = XimssServer.newDocument().createElement("presence");
        message.setAttribute("peer", peer);
        if ("offline".equals(presence[0])) {
            message.setAttribute("type", "unavailable");
        } else if (presence[0] != null) {
            message.appendChild(message.getOwnerDocument().createElement("presence")).setTextContent(presence[0]);
        }
        if (presence[1].length() > 0) {
            message.appendChild(message.getOwnerDocument().createElement("status")).setTextContent(presence[1]);
        }
        return message;
    }

    /** The account's roster: peer -> {subscription, name}, in the order kept. */
    private synchronized Map<String, String[]> roster(Account account) {
        Map<String, String[]> roster = new LinkedHashMap<>();
        File file = new File(account.folder, "roster.txt");
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
            for (String line : lines) {
                String[] fields = line.split(" ", 3);
                if (fields.length > 1) {
                    roster.put(fields[0], new String[] {fields[1], fields.length > 2 ? fields[2] : ""});
                }
            }
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
        return roster;
    }
}
