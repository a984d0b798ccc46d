/*
 * STAND-IN, not the product: the multi-user chat service (MUC, XEP-0045) of the XIMSS server
 * stand-in (see XimssServer) at conference.<domain>. Its rooms are kept in memory, in `rooms`
 * (room address -> Room: the subject, the occupants by nick with their session, role and
 * affiliation, the banned accounts); a room is made by the first one to enter it, who owns it
 * and moderates it, and goes when its last occupant leaves. The areas that own the tags hand
 * over what is addressed to the service or its rooms:
 * - iqSend to the service with a muc#unique <unique/>: a new "uniqtask-..." room name, as an
 *   async iqRead type="result" with the <unique> (RosterArea.iqSend);
 * - presenceSet peer=<room> clientID=<nick> enters the room (a banned account or a nick in use
 *   is refused), <presence>offline</presence> leaves it (RosterArea.presenceSet). Each change goes
 *   to every occupant as an async `presence` from the room: peer=<room>, clientID=<nick>,
 *   type="unavailable" when gone, a muc#user <x> with <item jid role affiliation/> and the status
 *   codes 110 (to the occupant itself), 307 (kicked), 301 (banned). One who enters first gets the
 *   others, then the subject. A session that ends leaves its rooms;
 * - sendIM to a room (IMArea.sendIM): with a <body> or a <subject>, from an occupant with voice
 *   (no visitor), it goes to every occupant (the sender too) as readIM type="groupchat" with
 *   clientID=<the sender's nick> and its <body> or <subject> (a subject is kept as the room's);
 *   with a muc#user <x><invite to/></x> (a mediated invitation) it goes to the invitee's sessions
 *   bound for IMs as readIM from the room with <invite from=<the inviter>>. What is refused comes
 *   back as an async errorIM, as for an IM to no account;
 * - iqSend type="set" to a room with a muc#admin <query><item nick role|affiliation/></query>,
 *   from a moderator: role moderator, participant or visitor changes the role, none kicks,
 *   affiliation outcast bans; answered as an async iqRead type="result", or "error" with <error>.
 */
package com.dalnono.stubs.ximss;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class MUCArea implements XimssServer.SessionEnd {

    public static final String SERVICE = "conference." + XimssServer.DOMAIN;
    private static final String USER = "http://jabber.org/protocol/muc#user";

    public static class Room {
        public final String address;
        public String subject = "";
        /** The occupants by nick, in the order they came. */
        public final Map<String, Occupant> occupants = new LinkedHashMap<>();
        final Set<String> outcasts = new HashSet<>();

        Room(String address) {
            this.address = address;
        }
    }

    public static class Occupant {
        public final ServerSession session;
        public final String nick;
        public String role, affiliation;

        Occupant(ServerSession session, String nick, String role, String affiliation) {
            this.session = session;
            this.nick = nick;
            this.role = role;
            this.affiliation = affiliation;
        }
    }

    /** The service's rooms by address (lower case). */
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final XimssServer server;

    MUCArea(XimssServer server) {
        this.server = server;
    }

    /** Whether the address is the service or one of its rooms. */
    public static boolean isService(String peer) {
        String address = peer.toLowerCase();
        return address.equals(SERVICE) || address.endsWith("@" + SERVICE);
    }

    synchronized String presence(Request r) {
        String address = r.xml.getAttribute("peer").toLowerCase();
        Room room = rooms.get(address);
        Occupant me = find(room, r.session);
        if ("offline".equals(MailboxArea.text(r.xml, "presence"))) {
            if (me == null) {
                return "not in the room";
            }
            leave(room, me, null);
        } else if (me != null) {
            tell(room, me, null, false);
        } else {
            String nick = r.xml.getAttribute("clientID");
            if (room == null && address.indexOf('@') > 0) {
                // In XEP-0045 a new room stays locked, and its creator gets status code 201, until
                // the owner configures it; this stub opens the room at once and sends no 201.
                room = new Room(address);
                rooms.put(address, room);
            }
            if (room == null) {
                return "no such room";
            } else if (room.outcasts.contains(r.session.account.name)) {
                return "banned from the room";
            } else if (room.occupants.containsKey(nick)) {
                return "nickname is in use";
            }
            boolean first = room.occupants.isEmpty();
            me = new Occupant(r.session, nick, first ? "moderator" : "participant", first ? "owner" : "none");
            for (Occupant other : room.occupants.values()) {
                r.session.push(presence(room, other, false, false, null));
            }
            room.occupants.put(nick, me);
            tell(room, me, null, false);
            // XEP-0045 has a room send its subject to a new occupant even when none is set, as an
            // empty <subject/> that marks the end of entering; this stub sends it only when a
            // subject is set.
            if (room.subject.length() > 0) {
                Element subject = message(room, null);
                subject.setAttribute("type", "groupchat");
                subject.appendChild(subject.getOwnerDocument().createElement("subject")).setTextContent(room.subject);
                r.session.push(subject);
            }
        }
        return null;
    }

    synchronized String message(Request r) {
        Room room = rooms.get(r.xml.getAttribute("peer").toLowerCase());
        Occupant from = find(room, r.session);
        Element x = child(r.xml, "x", USER);
        Element invite = x == null ? null : child(x, "invite", null);
        String subject = MailboxArea.text(r.xml, "subject");
        String refused = room == null ? "no such room" : from == null ? "not in the room" : null;
        if (refused == null && invite != null) {
            Account invitee = server.getAccount(invite.getAttribute("to"));
            if (invitee == null) {
                refused = "unknown account";
            } else {
                Element message = message(room, null);
                Element passed = (Element) message.appendChild(message.getOwnerDocument().createElement("x"));
                passed.setAttribute("xmlns", USER);
                Element passedInvite = (Element) passed.appendChild(message.getOwnerDocument().importNode(invite, true));
                passedInvite.removeAttribute("to");
                passedInvite.setAttribute("from", r.session.account.name);
                for (ServerSession session : server.getSessions(invitee)) {
                    if (session.binding != null && session.binding.hasAttribute("readIM")) {
                        session.push(message);
                    }
                }
            }
        } else if (refused == null && (subject != null || MailboxArea.text(r.xml, "body") != null)) {
            if ("visitor".equals(from.role)) {
                refused = "no voice in the room";
            } else {
                Element message = message(room, from.nick);
                message.setAttribute("type", "groupchat");
                if (subject != null) {
                    room.subject = subject;
                }
                for (Element child : MailboxArea.children(r.xml)) {
                    message.appendChild(message.getOwnerDocument().importNode(child, true));
                }
                for (Occupant to : room.occupants.values()) {
                    to.session.push(message);
                }
            }
        }
        if (refused != null) {
            Element error = XimssServer.newDocument().createElement("errorIM");
            error.setAttribute("peer", r.xml.getAttribute("peer"));
            error.setAttribute("iqid", r.xml.getAttribute("iqid"));
            error.setAttribute("errorText", refused);
            r.session.push(error);
        }
        return null;
    }

    synchronized String iq(Request r) {
        String address = r.xml.getAttribute("peer").toLowerCase();
        List<Element> children = MailboxArea.children(r.xml);
        Element query = children.isEmpty() ? null : children.get(0);
        Element reply = XimssServer.newDocument().createElement("iqRead");
        reply.setAttribute("peer", r.xml.getAttribute("peer"));
        reply.setAttribute("iqid", r.xml.getAttribute("iqid"));
        reply.setAttribute("type", "result");
        String error = null;
        if (query != null && query.getTagName().equals("unique") && address.equals(SERVICE)) {
            String name;
            do {
                name = "uniqtask-" + UUID.randomUUID().toString().substring(0, 8);
            } while (rooms.containsKey(name + "@" + SERVICE));
            Element unique = (Element) reply.appendChild(reply.getOwnerDocument().createElement("unique"));
            unique.setAttribute("xmlns", "http://jabber.org/protocol/muc#unique");
            unique.setTextContent(name);
        } else if (query != null && "set".equals(r.xml.getAttribute("type")) && child(r.xml, "query", "http://jabber.org/protocol/muc#admin") == query) {
            Room room = rooms.get(address);
            Occupant from = find(room, r.session);
            Element item = child(query, "item", null);
            Occupant target = room == null || item == null ? null : room.occupants.get(item.getAttribute("nick"));
            String role = item == null ? "" : item.getAttribute("role");
            if (from == null || !"moderator".equals(from.role)) {
                error = "forbidden";
            } else if (target == null) {
                error = "item-not-found";
            } else if ("outcast".equals(item.getAttribute("affiliation"))) {
                room.outcasts.add(target.session.account.name);
                leave(room, target, "301");
            } else if (role.equals("none")) {
                leave(room, target, "307");
            } else if (role.matches("moderator|participant|visitor")) {
                target.role = role;
                tell(room, target, null, false);
            } else {
                error = "bad-request";
            }
        } else {
            return "unsupported iq";
        }
        if (error != null) {
            reply.setAttribute("type", "error");
            reply.appendChild(reply.getOwnerDocument().createElement("error")).setTextContent(error);
        }
        r.session.push(reply);
        return null;
    }

    /** A session that ends leaves its rooms. */
    public synchronized void sessionClosed(ServerSession session) {
        for (Room room : new ArrayList<>(rooms.values())) {
            Occupant occupant = find(room, session);
            if (occupant != null) {
                leave(room, occupant, null);
            }
        }
    }

    private void leave(Room room, Occupant occupant, String code) {
        room.occupants.remove(occupant.nick);
        occupant.session.push(presence(room, occupant, true, true, code));
        tell(room, occupant, code, true);
        if (room.occupants.isEmpty()) {
            rooms.remove(room.address);
        }
    }

    /** Tells the occupants of the room what became of this one. */
    private void tell(Room room, Occupant who, String code, boolean gone) {
        for (Occupant to : room.occupants.values()) {
            to.session.push(presence(room, who, to == who, gone, code));
        }
    }

    private static Element presence(Room room, Occupant who, boolean self, boolean gone, String code) {
        Element message = XimssServer.newDocument().createElement("presence");
        message.setAttribute("peer", room.address);
        message.setAttribute("clientID", who.nick);
        if (gone) {
            message.setAttribute("type", "unavailable");
        }
        Element x = (Element) message.appendChild(message.getOwnerDocument().createElement("x"));
        x.setAttribute("xmlns", USER);
        Element item = (Element) x.appendChild(message.getOwnerDocument().createElement("item"));
        Element binding = who.session.binding;
        item.setAttribute("jid", who.session.account.name + (binding != null ? "/" + binding.getAttribute("clientID") : ""));
        item.setAttribute("role", gone ? "none" : who.role);
        item.setAttribute("affiliation", "301".equals(code) ? "outcast" : who.affiliation);
        for (String status : new String[] {self ? "110" : null, code}) {
            if (status != null) {
                ((Element) x.appendChild(message.getOwnerDocument().createElement("status"))).setAttribute("code", status);
            }
        }
        return message;
    }

    /** A readIM from the room, from this nick if not null. */
    private static Element message(Room room, String nick) {
        Element message = XimssServer.newDocument().createElement("readIM");
        message.setAttribute("peer", room.address);
        if (nick != null) {
            message.setAttribute("clientID", nick);
        }
        return message;
    }

    private static Occupant find(Room room, ServerSession session) {
        if (room != null) {
            for (Occupant occupant : room.occupants.values()) {
                if (occupant.session == session) {
                    return occupant;
                }
            }
        }
        return null;
    }

    private static Element child(Element parent, String tag, String namespace) {
        for (Element child : MailboxArea.children(parent)) {
            if (child.getTagName().equals(tag) && (namespace == null || namespace.equals(child.getAttribute("xmlns")))) {
                return child;
            }
        }
        return null;
    }
}
