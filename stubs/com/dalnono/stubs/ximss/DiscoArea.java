/*
 * STAND-IN, not the product: service discovery (XEP-0030) in the XIMSS server stand-in (see
 * XimssServer). An iqSend with a disco#items or disco#info <query> (RosterArea.iqSend hands it
 * over) is answered as an async iqRead echoing peer and iqid, type="result" with the <query>,
 * for what the server has: its domain (identity server) lists its conference service; the
 * service (identity conference) lists its current rooms (MUCArea.rooms, named by their
 * subject); a room (identity conference) and an account (identity account) list no items.
 * Anything else answers type="error" with <error>: item-not-found in the server's domains,
 * remote-server-not-found for another domain.
 */
package com.dalnono.stubs.ximss;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class DiscoArea {

    static final String ITEMS = "http://jabber.org/protocol/disco#items";
    static final String INFO = "http://jabber.org/protocol/disco#info";

    /** Whether the iqSend carries a disco#items or disco#info query. */
    static boolean isDisco(Element iq) {
        List<Element> children = MailboxArea.children(iq);
        String namespace = children.isEmpty() ? "" : children.get(0).getAttribute("xmlns");
        return namespace.equals(ITEMS) || namespace.equals(INFO);
    }

    static String iq(XimssServer server, Request r) {
        String peer = r.xml.getAttribute("peer");
        String address = peer.toLowerCase();
        boolean items = MailboxArea.children(r.xml).get(0).getAttribute("xmlns").equals(ITEMS);
        Element reply = XimssServer.newDocument().createElement("iqRead");
        reply.setAttribute("peer", peer);
        reply.setAttribute("iqid", r.xml.getAttribute("iqid"));
        reply.setAttribute("type", "result");
        Element query = r.add(reply, "query", null);
        query.setAttribute("xmlns", items ? ITEMS : INFO);
        // {category, type, name}, the features past disco#info, and the items {jid, name}
        String[] identity;
        List<String> features = new ArrayList<>();
        List<String[]> list = new ArrayList<>();
        synchronized (server.mucArea) {
            MUCArea.Room room = server.mucArea.rooms.get(address);
            if (address.equals(XimssServer.DOMAIN)) {
                identity = new String[] {"server", "im", XimssServer.DOMAIN};
                features.add(ITEMS);
                list.add(new String[] {MUCArea.SERVICE, "Chat rooms"});
            } else if (address.equals(MUCArea.SERVICE)) {
                identity = new String[] {"conference", "text", "Chat rooms"};
                features.add(ITEMS);
                features.add("http://jabber.org/protocol/muc");
                for (MUCArea.Room each : server.mucArea.rooms.values()) {
                    list.add(new String[] {each.address, each.subject});
                }
            } else if (room != null) {
                identity = new String[] {"conference", "text", room.subject};
                features.add("http://jabber.org/protocol/muc");
            } else if (address.indexOf('@') > 0 && server.getAccount(address) != null) {
                identity = new String[] {"account", "registered", address};
            } else {
                reply.setAttribute("type", "error");
                reply.removeChild(query);
                String domain = address.substring(address.indexOf('@') + 1);
                boolean ours = domain.equals(XimssServer.DOMAIN) || domain.equals(MUCArea.SERVICE);
                r.add(reply, "error", ours ? "item-not-found" : "remote-server-not-found");
                r.session.push(reply);
                return null;
            }
        }
        if (items) {
            for (String[] item : list) {
                Element element = r.add(query, "item", null);
                element.setAttribute("jid", item[0]);
                if (item[1].length() > 0) {
                    element.setAttribute("name", item[1]);
                }
            }
        } else {
            Element element = r.add(query, "identity", null);
            element.setAttribute("category", identity[0]);
            element.setAttribute("type", identity[1]);
            element.setAttribute("name", identity[2]);
            features.add(0, INFO);
            for (String feature : features) {
                r.add(query, "feature", null).setAttribute("var", feature);
            }
        }
        r.session.push(reply);
        return null;
    }
}
