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
 * <To> addresses instead; "#voicemail" goes to voicemail(...): the caller leaves a message of
 * VOICEMAIL_SECONDS there (silence: the stand-in records no sound), which is deposited in the
 * account's INBOX (E-From the caller, INTERNALDATE the call's Date, FLAGS Media, part 01 a WAV).
 *
 * Call log: when a leg ends, one line is appended to calllog.txt in its account's folder:
 *   Date TAB connected TAB disconnected TAB to TAB direction TAB dialogApp
 * times as yyyyMMddTHHmmss in GMT (connected is empty if the leg never connected), "to" the other
 * party's address (as dialled if it is no account), direction "in" or "out", dialogApp "voicemail"
 * for a call its account sent to voicemail, else empty (written when the voicemail task ends).
 * balance op=calllog answers with the records whose Date is from timeFrom till timeTill: with limit N
 * the latest N, with -N the earliest N (dictionary calllog: an array of records, each a dictionary).
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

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

    /** How long a caller speaks to the voicemail. */
    static final int VOICEMAIL_SECONDS = 2;

    private final XimssServer server;
    private final Map<String, Leg> legs = new HashMap<>();
    private final Timer voicemailTasks = new Timer("voicemail", true);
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
     * The call was sent to the voicemail of leg's account (the caller's address is leg.peer): it stops
     * ringing there; the caller speaks for VOICEMAIL_SECONDS, then the leg is logged (dialogApp
     * "voicemail", Date = leg.start), the message is deposited and the caller's call ends.
     */
    public void voicemail(final Leg leg) {
        legs.remove(leg.session.urlID + "/" + leg.id);
        leg.call.called.remove(leg);
        for (Leg other : new ArrayList<>(leg.call.called)) {
            end(other, null, null);
        }
        voicemailTasks.schedule(new TimerTask() {
            public void run() {
                synchronized (CallArea.this) {
                    drop(leg);
                    deposit(leg);
                    if (legs.get(leg.call.caller.session.urlID + "/" + leg.call.caller.id) == leg.call.caller) {
                        end(leg.call.caller, "task stopped", null);
                    }
                }
            }
        }, VOICEMAIL_SECONDS * 1000L);
    }

    /** The caller's message in the INBOX of leg's account: a silent WAV (8 kHz, 16 bits, mono) of VOICEMAIL_SECONDS. */
    private void deposit(Leg leg) {
        byte[] wav = new byte[44 + 16000 * VOICEMAIL_SECONDS];
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wav.length - 44);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("INTERNALDATE", format().format(new Date(leg.start)));
        fields.put("FLAGS", "Media");
        fields.put("Subject", "Voice message");
        fields.put("E-From", leg.peer);
        Element email = XimssServer.newDocument().createElement("EMail");
        Element mixed = (Element) email.appendChild(email.getOwnerDocument().createElement("MIME"));
        mixed.setAttribute("type", "multipart");
        mixed.setAttribute("subtype", "mixed");
        Element audio = (Element) mixed.appendChild(email.getOwnerDocument().createElement("MIME"));
        audio.setAttribute("partID", "01");
        audio.setAttribute("type", "audio");
        audio.setAttribute("subtype", "wav");
        audio.setTextContent(Base64.getEncoder().encodeToString(wav));
        try {
            server.mailboxArea.append(leg.session.account, "INBOX", fields, email);
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    public synchronized String balance(Request r) throws Exception {
        Map<String, Element> keys = new HashMap<>();
        for (Element key : MailboxArea.children(r.xml)) {
            keys.put(key.getAttribute("key"), key);
        }
        if (keys.get("op") == null || !keys.get("op").getTextContent().trim().equals("calllog")) {
            return "unknown balance operation";
        }
        String from = keys.get("timeFrom").getTextContent().trim().replace("Z", "");
        String till = keys.get("timeTill").getTextContent().trim().replace("Z", "");
        int limit = Integer.parseInt(keys.get("limit").getTextContent().trim());
        File file = new File(r.session.account.folder, "calllog.txt");
        List<String[]> records = new ArrayList<>();
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
            String[] fields = line.split("\t", -1);
            if (fields[0].compareTo(from) >= 0 && fields[0].compareTo(till) <= 0) {
                records.add(fields);
            }
        }
        records.sort(Comparator.comparing((String[] fields) -> fields[0]));
        int count = Math.min(Math.abs(limit), records.size());
        records = limit < 0 ? records.subList(0, count) : records.subList(records.size() - count, records.size());
        Element list = r.add(r.data("balance"), "subKey", null);
        list.setAttribute("key", "calllog");
        String[] names = {"Date", "connected", "disconnected", "to", "direction", "dialogApp"};
        for (String[] fields : records) {
            Element record = r.add(list, "subValue", null);
            for (int i = 0; i < names.length; i++) {
                if (fields[i].length() > 0) {
                    Element key = r.add(record, "subKey", i < 3 ? null : fields[i]);
                    key.setAttribute("key", names[i]);
                    if (i < 3) {
                        r.add(key, "date", fields[i]);
                    }
                }
            }
        }
        return null;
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
        SimpleDateFormat format = format();
        String line = format.format(new Date(leg.start)) + "\t" + (leg.connected == 0 ? "" : format.format(new Date(leg.connected)))
                + "\t" + format.format(new Date()) + "\t" + leg.peer + "\t" + (leg == leg.call.caller ? "out" : "in") + "\t" + leg.dialogApp + "\n";
        try (FileWriter out = new FileWriter(new File(leg.session.account.folder, "calllog.txt"), StandardCharsets.UTF_8, true)) {
            out.write(line);
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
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
