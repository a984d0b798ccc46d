/*
 * STAND-IN, not the product: the calls area of the XIMSS server stand-in (see XimssServer):
 * call signalling between sessions, no media. The caller's callStart (on the callLeg the client
 * chose, e.g. outleg1) rings each session of the called account that did signalBind, as a
 * callIncoming on a leg of the server's own (inleg<N>) with the caller's <sdp>. A request on one
 * leg becomes an async message to the other side, carrying that side's callLeg: callProvision ->
 * callProvisioned, callAccept -> callConnected (with the <sdp>), callReject and callKill ->
 * callDisconnected, callUpdate -> callUpdateRequest, callUpdateAccept/Reject -> callUpdated +
 * callOpCompleted / callOpFailed, callSendDTMF -> callDTMF. An address that is no account ends the
 * call with signalCode 404, an account with no bound session with 480. callRedirect rings the
 * <To> addresses instead; "#voicemail" goes to voicemail(...), the hook for the voicemail job.
 *
 * Call log: when a leg ends, one line is appended to calllog.txt in its account's folder:
 *   Date TAB connected TAB disconnected TAB to TAB direction TAB dialogApp
 * times as yyyyMMddTHHmmss in GMT (connected is empty if the leg never connected), "to" the other
 * party's address (as dialled if it is no account), direction "in" or "out", dialogApp "voicemail"
 * for a call its account sent to voicemail, else empty.
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CallArea implements XimssServer.SessionEnd {

    /** One call: the caller's leg, the legs ringing on the called side, the one that answered. */
    public static class Call {
        public Leg caller, answered, updating;
        public final List<Leg> called = new ArrayList<>();
        Element sdp;
    }

    /** One side of a call in one session. */
    public static class Leg {
        public final ServerSession session;
        public final String id, peer;
        public final Call call;
        public final long start = System.currentTimeMillis();
        public long connected;
        public String dialogApp = "";

        Leg(ServerSession session, String id, String peer, Call call) {
            this.session = session;
            this.id = id;
            this.peer = peer;
            this.call = call;
        }
    }

    private final XimssServer server;
    private final Map<String, Leg> legs = new HashMap<>();
    private int lastInLeg;

    CallArea(XimssServer server) {
        this.server = server;
    }

    public synchronized String callStart(Request r) {
        Call call = new Call();
        Account called = server.getAccount(r.xml.getAttribute("peer"));
        call.caller = new Leg(r.session, r.xml.getAttribute("callLeg"), called == null ? r.xml.getAttribute("peer") : called.name, call);
        call.sdp = child(r.xml, "sdp");
        legs.put(r.session.urlID + "/" + call.caller.id, call.caller);
        ring(call, call.caller.peer);
        return null;
    }

    public synchronized String callProvision(Request r) {
        Leg leg = ringing(r);
        if (leg == null) {
            return "unknown call leg";
        }
        leg.call.caller.session.push(message(leg.call.caller, "callProvisioned"));
        return null;
    }

    public synchronized String callAccept(Request r) {
        Leg leg = ringing(r);
        if (leg == null) {
            return "unknown call leg";
        }
        Call call = leg.call;
        call.answered = leg;
        leg.connected = call.caller.connected = System.currentTimeMillis();
        for (Leg other : new ArrayList<>(call.called)) {
            if (other != leg) {
                end(other, "answered elsewhere", null);
            }
        }
        call.caller.session.push(withSdp(message(call.caller, "callConnected"), child(r.xml, "sdp")));
        return null;
    }

    public synchronized String callReject(Request r) {
        Leg leg = ringing(r);
        if (leg == null) {
            return "unknown call leg";
        }
        drop(leg);
        if (leg.call.called.isEmpty()) {
            end(leg.call.caller, "call rejected", r.xml.getAttribute("signalCode"));
        }
        return null;
    }

    public synchronized String callRedirect(Request r) {
        Leg leg = ringing(r);
        if (leg == null) {
            return "unknown call leg";
        }
        List<String> targets = new ArrayList<>();
        for (Node node = r.xml.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("To")) {
                targets.add(node.getTextContent().trim());
            }
        }
        if (targets.contains("#voicemail")) {
            leg.dialogApp = "voicemail";
            drop(leg);
            voicemail(leg);
        } else {
            drop(leg);
            for (String target : targets) {
                ring(leg.call, target);
            }
        }
        return null;
    }

    /**
     * HOOK for the voicemail job: the call was sent to the voicemail of leg's account (its call-log
     * line, already written, says dialogApp "voicemail", Date = leg.start; the caller's address is
     * leg.peer). The voicemail job deposits the caller's message in that account's INBOX here
     * (E-From = leg.peer, INTERNALDATE = leg.start) and then ends leg.call.caller. Until then no
     * message is taken: the voicemail task stops at once (and the call's other sessions stop ringing).
     */
    public void voicemail(Leg leg) {
        for (Leg other : new ArrayList<>(leg.call.called)) {
            end(other, null, null);
        }
        end(leg.call.caller, "task stopped", null);
    }

    public synchronized String callKill(Request r) {
        Leg leg = legs.get(r.session.urlID + "/" + r.xml.getAttribute("callLeg"));
        if (leg == null) {
            return "unknown call leg";
        }
        hangup(leg);
        return null;
    }

    /** A session that ends hangs up its calls. */
    public synchronized void sessionClosed(ServerSession session) {
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.session == session && legs.containsValue(leg)) {
                hangup(leg);
            }
        }
    }

    private void hangup(Leg leg) {
        drop(leg);
        Call call = leg.call;
        if (leg == call.caller) {
            for (Leg other : new ArrayList<>(call.called)) {
                end(other, null, null);
            }
        } else if (call.answered == leg || call.answered == null && call.called.isEmpty()) {
            end(call.caller, null, null);
        }
    }

    public synchronized String callUpdate(Request r) {
        Leg leg = connected(r);
        if (leg == null) {
            return "call is not connected";
        }
        leg.call.updating = leg;
        Leg other = other(leg);
        other.session.push(withSdp(message(other, "callUpdateRequest"), child(r.xml, "sdp")));
        return null;
    }

    public synchronized String callUpdateAccept(Request r) {
        return answerUpdate(r, true);
    }

    public synchronized String callUpdateReject(Request r) {
        return answerUpdate(r, false);
    }

    private String answerUpdate(Request r, boolean accepted) {
        Leg leg = connected(r);
        Leg updating = leg == null ? null : other(leg);
        if (updating == null || leg.call.updating != updating) {
            return "no update request";
        }
        leg.call.updating = null;
        if (accepted) {
            updating.session.push(message(updating, "callUpdated"));
            updating.session.push(message(updating, "callOpCompleted"));
        } else {
            Element failed = message(updating, "callOpFailed");
            failed.setAttribute("errorText", "update rejected");
            updating.session.push(failed);
        }
        return null;
    }

    public synchronized String callSendDTMF(Request r) {
        Leg leg = connected(r);
        if (leg == null) {
            return "call is not connected";
        }
        Leg other = other(leg);
        Element dtmf = message(other, "callDTMF");
        dtmf.setTextContent(r.xml.getTextContent().trim());
        other.session.push(dtmf);
        return null;
    }

    /** Rings the bound sessions of the account at this address; ends the call if nothing rings. */
    private void ring(Call call, String address) {
        Account account = server.getAccount(address);
        if (account != null) {
            for (ServerSession session : server.getSessions(account)) {
                if (session.binding != null) {
                    Leg leg = new Leg(session, "inleg" + (++lastInLeg), call.caller.session.account.name, call);
                    call.called.add(leg);
                    legs.put(session.urlID + "/" + leg.id, leg);
                    Element incoming = withSdp(message(leg, "callIncoming"), call.sdp);
                    incoming.setAttribute("peer", leg.peer);
                    incoming.setAttribute("peerName", call.caller.session.account.realName);
                    session.push(incoming);
                }
            }
        }
        if (call.called.isEmpty()) {
            end(call.caller, account == null ? "unknown address" : "not available", account == null ? "404" : "480");
        }
    }

    /** The called leg of the request that still rings, or null. */
    private Leg ringing(Request r) {
        Leg leg = legs.get(r.session.urlID + "/" + r.xml.getAttribute("callLeg"));
        return leg != null && leg.call.answered == null && leg.call.called.contains(leg) ? leg : null;
    }

    /** The leg of the request in a connected call, or null. */
    private Leg connected(Request r) {
        Leg leg = legs.get(r.session.urlID + "/" + r.xml.getAttribute("callLeg"));
        return leg != null && leg.call.answered != null ? leg : null;
    }

    private static Leg other(Leg leg) {
        return leg == leg.call.caller ? leg.call.answered : leg.call.caller;
    }

    /** The other side ended this leg: it is told so, and it is logged. */
    private void end(Leg leg, String errorText, String signalCode) {
        drop(leg);
        Element disconnected = message(leg, "callDisconnected");
        if (errorText != null) {
            disconnected.setAttribute("errorText", errorText);
        }
        if (signalCode != null && signalCode.length() > 0) {
            disconnected.setAttribute("signalCode", signalCode);
        }
        leg.session.push(disconnected);
    }

    /** The leg is over: it is forgotten and written to its account's call log. */
    private void drop(Leg leg) {
        legs.remove(leg.session.urlID + "/" + leg.id);
        leg.call.called.remove(leg);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String line = format.format(new Date(leg.start)) + "\t" + (leg.connected == 0 ? "" : format.format(new Date(leg.connected)))
                + "\t" + format.format(new Date()) + "\t" + leg.peer + "\t" + (leg == leg.call.caller ? "out" : "in") + "\t" + leg.dialogApp + "\n";
        try (FileWriter out = new FileWriter(new File(leg.session.account.folder, "calllog.txt"), StandardCharsets.UTF_8, true)) {
            out.write(line);
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    private static Element message(Leg leg, String tag) {
        Element message = XimssServer.newDocument().createElement(tag);
        message.setAttribute("callLeg", leg.id);
        return message;
    }

    private static Element withSdp(Element message, Element sdp) {
        if (sdp != null) {
            message.appendChild(message.getOwnerDocument().importNode(sdp, true));
        }
        return message;
    }

    private static Element child(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(tag)) {
                return (Element) node;
            }
        }
        return null;
    }
}
