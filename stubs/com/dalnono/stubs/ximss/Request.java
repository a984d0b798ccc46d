/*
 * STAND-IN, not the product: one XIMSS request being answered by the XIMSS server
 * stand-in (see XimssServer): the request element, its session (null before login),
 * and the reply, where its data messages go before its response.
 */
package com.dalnono.stubs.ximss;

import org.w3c.dom.Element;

public class Request {

    public final XimssServer server;
    public final ServerSession session;
    public final Element xml;
    private final Element reply;

    Request(XimssServer server, ServerSession session, Element xml, Element reply) {
        this.server = server;
        this.session = session;
        this.xml = xml;
        this.reply = reply;
    }

    /** A new data message carrying this request's id, added to the reply. */
    public Element data(String tag) {
        Element message = reply.getOwnerDocument().createElement(tag);
        message.setAttribute("id", xml.getAttribute("id"));
        reply.appendChild(message);
        return message;
    }

    /** A new child element of the parent, with this text if not null. */
    public Element add(Element parent, String tag, String text) {
        Element child = parent.getOwnerDocument().createElement(tag);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    void respond(String errorText) {
        Element response = data("response");
        if (errorText != null) {
            response.setAttribute("errorText", errorText);
        }
    }
}
