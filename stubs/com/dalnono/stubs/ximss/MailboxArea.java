/*
 * STAND-IN, not the product: the mailbox area of the XIMSS server stand-in (see
 * XimssServer). Each mailbox of an account (INBOX, the address book $Contacts$, any
 * other) is a folder mailboxes/<name>/ in the account's folder, one <UID>.xml a message:
 * its fields (UID, ORIGUID, INTERNALDATE, Subject, FLAGS, E-From, E-To, X-Telnum ...)
 * and its <EMail> MIME tree as XIMSS sends it. folderOpen opens a session's view of a
 * mailbox (filtered by a field, sorted), folderBrowse reads it by index, folderSync
 * reports what was added or removed since, folderClose drops it; every change to a
 * mailbox sends an async folderReport mode="notify" to the open views. mailboxSync
 * sends a client (clientID) what changed since its syncID, keeping per clientID the
 * UIDs it has got (sync-<clientID>.txt); an unknown syncID answers "0": start again.
 * contactAppend stores a vCard in the address book; messageRemove deletes messages;
 * append() deposits a message (for other areas, e.g. voicemail into INBOX). mime() answers
 * the HTTP GET <session URL>/MIME/<folder>/<UID>-<partID>-B with the decoded body of that
 * part of a message of the session's open folder (a binary part keeps its body as base64 text).
 */
package com.dalnono.stubs.ximss;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailboxArea implements XimssServer.SessionEnd {

    /** A session's open folder: a filtered, sorted view of a mailbox, as last reported. */
    private static class View {
        Account account;
        String mailbox, filter, filterField, sortField;
        boolean descending, notified;
        List<String> fields = new ArrayList<>();
        List<Element> messages;
    }

    private final XimssServer server;
    private final Map<ServerSession, Map<String, View>> views = new ConcurrentHashMap<>();

    MailboxArea(XimssServer server) {
        this.server = server;
    }

    public String folderOpen(Request r) throws Exception {
        View view = new View();
        view.account = r.session.account;
        view.mailbox = r.xml.getAttribute("mailbox");
        view.filter = r.xml.getAttribute("filter");
        view.filterField = r.xml.getAttribute("filterField");
        view.sortField = r.xml.hasAttribute("sortField") ? r.xml.getAttribute("sortField") : "UID";
        view.descending = "desc".equals(r.xml.getAttribute("sortOrder"));
        for (Element field : children(r.xml)) {
            view.fields.add(field.getTextContent());
        }
        view.messages = select(view);
        views.computeIfAbsent(r.session, s -> new ConcurrentHashMap<>()).put(r.xml.getAttribute("folder"), view);
        report(r, view, "init");
        return null;
    }

    public String folderBrowse(Request r) throws Exception {
        View view = view(r);
        if (view == null) {
            return "unknown folder";
        }
        for (Element index : children(r.xml)) {
            int till = Math.min(Integer.parseInt(index.getAttribute("till")), view.messages.size() - 1);
            for (int i = Integer.parseInt(index.getAttribute("from")); i <= till; i++) {
                item(report(r, view, null), view, i);
            }
        }
        return null;
    }

    public String folderSync(Request r) throws Exception {
        View view = view(r);
        if (view == null) {
            return "unknown folder";
        }
        List<Element> old = view.messages;
        view.messages = select(view);
        view.notified = false;
        List<String> now = uids(view.messages);
        for (int i = 0; i < old.size(); i++) {
            if (!now.contains(text(old.get(i), "UID"))) {
                Element report = report(r, view, "removed");
                report.setAttribute("UID", text(old.get(i), "UID"));
                report.setAttribute("index", String.valueOf(i));
            }
        }
        List<String> before = uids(old);
        for (int i = 0; i < view.messages.size(); i++) {
            if (!before.contains(now.get(i))) {
                item(report(r, view, "added"), view, i);
            }
        }
        return null;
    }

    public String folderClose(Request r) {
        Map<String, View> open = views.get(r.session);
        return open == null || open.remove(r.xml.getAttribute("folder")) == null ? "unknown folder" : null;
    }

    public String messageRemove(Request r) throws Exception {
        View view = view(r);
        if (view == null) {
            return "unknown folder";
        }
        for (Element uid : children(r.xml)) {
            if (!new File(folder(view.account, view.mailbox), uid.getTextContent().trim() + ".xml").delete()) {
                return "unknown message";
            }
        }
        changed(view.account, view.mailbox);
        return null;
    }

    public String contactAppend(Request r) throws Exception {
        Element vCard = children(r.xml).get(0);
        Map<String, String> fields = new LinkedHashMap<>();
        String[][] names = {{"FN", "Subject"}, {"EMAIL", "E-To"}, {"TEL", "X-Telnum"}};
        for (String[] name : names) {
            for (Element property : children(vCard)) {
                String value = property.getTagName().equals(name[0]) ? text(property, "VALUE") : null;
                if (value != null && !fields.containsKey(name[1])) {
                    fields.put(name[1], value);
                }
            }
        }
        Element email = XimssServer.newDocument().createElement("EMail");
        Element mime = (Element) email.appendChild(email.getOwnerDocument().createElement("MIME"));
        mime.setAttribute("type", "text");
        mime.setAttribute("subtype", "directory");
        mime.appendChild(email.getOwnerDocument().importNode(vCard, true));
        append(r.session.account, r.xml.getAttribute("targetMailbox"), fields, email);
        return null;
    }

    public String mailboxSync(Request r) throws Exception {
        View view = view(r);
        if (view == null) {
            return "unknown folder";
        }
        File stateFile = new File(folder(view.account, view.mailbox), "sync-" + r.xml.getAttribute("clientID") + ".txt");
        List<String> state = stateFile.exists()
                ? new ArrayList<>(Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>(Collections.singletonList("0 0"));
        String[] head = state.remove(0).split(" ");
        String syncID = r.xml.getAttribute("syncID");
        Map<String, String> known = new LinkedHashMap<>();
        for (String line : state) {
            known.put(line.split(" ")[0], line.split(" ")[1]);
        }
        // "0" starts from nothing; a syncID other than the one kept sends the client back to "0"
        boolean reset = !syncID.equals("0") && !syncID.equals(head[0]);
        if (!syncID.equals(head[0])) {
            known.clear();
        }
        int limit = reset ? 0 : r.xml.hasAttribute("limit") ? Integer.parseInt(r.xml.getAttribute("limit")) : Integer.MAX_VALUE;
        List<Element> messages = select(view);
        List<String> now = uids(messages);
        List<String> removed = new ArrayList<>();
        for (String uid : known.keySet()) {
            if (!now.contains(uid)) {
                removed.add(uid);
            }
        }
        List<Element> added = new ArrayList<>();
        for (Element message : messages) {
            if (!known.containsKey(text(message, "UID"))) {
                added.add(message);
            }
        }
        int changes = removed.size() + added.size();
        for (int i = 0; i < Math.min(changes, limit); i++) {
            Element item = r.data("folderReport");
            item.setAttribute("folder", r.xml.getAttribute("folder"));
            if (i < removed.size()) {
                item.setAttribute("mode", "removed");
                item.setAttribute("origUID", known.remove(removed.get(i)));
            } else {
                Element message = added.get(i - removed.size());
                item.setAttribute("mode", "added");
                item.setAttribute("origUID", text(message, "ORIGUID"));
                r.add(item, "UID", text(message, "UID"));
                item.appendChild(item.getOwnerDocument().importNode(child(message, "EMail"), true));
                known.put(text(message, "UID"), text(message, "ORIGUID"));
            }
        }
        boolean hasMore = changes > limit;
        if (Math.min(changes, limit) > 0) {
            head[1] = String.valueOf(Integer.parseInt(head[1]) + 1);
            head[0] = head[1];
        } else {
            head[0] = reset ? "0" : syncID;
        }
        StringBuilder text = new StringBuilder(head[0]).append(' ').append(head[1]).append('\n');
        for (Map.Entry<String, String> entry : known.entrySet()) {
            text.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
        }
        stateFile.getParentFile().mkdirs();
        Files.write(stateFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Element info = r.data("folderReport");
        info.setAttribute("folder", r.xml.getAttribute("folder"));
        info.setAttribute("mode", "info");
        info.setAttribute("syncID", head[0]);
        info.setAttribute("hasMore", hasMore ? "yes" : "no");
        return null;
    }

    /** Stores a message in the account's mailbox (fields as given, plus UID, ORIGUID and INTERNALDATE) and tells its open views; returns its UID. */
    public synchronized int append(Account account, String mailbox, Map<String, String> fields, Element email) throws Exception {
        File folder = folder(account, mailbox);
        folder.mkdirs();
        File next = new File(folder, "UIDNEXT");
        int uid = next.exists() ? Integer.parseInt(new String(Files.readAllBytes(next.toPath()), StandardCharsets.UTF_8).trim()) : 1;
        Files.write(next.toPath(), String.valueOf(uid + 1).getBytes(StandardCharsets.UTF_8));
        Element message = XimssServer.newDocument().createElement("message");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> all = new LinkedHashMap<>();
        all.put("UID", String.valueOf(uid));
        all.put("ORIGUID", String.valueOf(uid));
        all.put("INTERNALDATE", format.format(new Date()));
        all.putAll(fields);
        for (Map.Entry<String, String> field : all.entrySet()) {
            message.appendChild(message.getOwnerDocument().createElement(field.getKey())).setTextContent(field.getValue());
        }
        message.appendChild(message.getOwnerDocument().importNode(email, true));
        Files.write(new File(folder, uid + ".xml").toPath(), XimssServer.toText(message).getBytes(StandardCharsets.UTF_8));
        changed(account, mailbox);
        return uid;
    }

    /** GET <session URL>/MIME/<folder>/<UID>-<partID>-B: the decoded body of that part, with its type. */
    void mime(HttpExchange exchange, ServerSession session, String path) throws Exception {
        String[] names = path.split("/|-");
        View view = session == null || views.get(session) == null || names.length != 4 ? null : views.get(session).get(names[0]);
        File file = view == null ? null : new File(folder(view.account, view.mailbox), names[1] + ".xml");
        NodeList parts = file == null || !file.exists() ? null
                : XimssServer.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getElementsByTagName("MIME");
        for (int i = 0; parts != null && i < parts.getLength(); i++) {
            Element part = (Element) parts.item(i);
            if (part.getAttribute("partID").equals(names[2]) && names[3].equals("B")) {
                XimssServer.send(exchange, 200, part.getAttribute("type") + "/" + part.getAttribute("subtype"),
                        Base64.getMimeDecoder().decode(part.getTextContent()));
                return;
            }
        }
        XimssServer.send(exchange, session == null ? 550 : 404, null, null);
    }

    public void sessionClosed(ServerSession session) {
        views.remove(session);
    }

    /** Sends notify to each open view of the mailbox not yet told since its last sync. */
    private void changed(Account account, String mailbox) {
        for (Map.Entry<ServerSession, Map<String, View>> open : views.entrySet()) {
            for (Map.Entry<String, View> entry : open.getValue().entrySet()) {
                View view = entry.getValue();
                if (view.account == account && view.mailbox.equals(mailbox) && !view.notified) {
                    view.notified = true;
                    Element report = XimssServer.newDocument().createElement("folderReport");
                    report.setAttribute("folder", entry.getKey());
                    report.setAttribute("mode", "notify");
                    open.getKey().push(report);
                }
            }
        }
    }

    private View view(Request r) {
        Map<String, View> open = views.get(r.session);
        return open == null ? null : open.get(r.xml.getAttribute("folder"));
    }

    private static File folder(Account account, String mailbox) {
        return new File(new File(account.folder, "mailboxes"), mailbox);
    }

    /** The view's messages now: those whose filter field holds the filter, sorted. */
    private List<Element> select(View view) throws Exception {
        List<Element> result = new ArrayList<>();
        File[] files = folder(view.account, view.mailbox).listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            Element message = XimssServer.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            String value = text(message, view.filterField);
            if (view.filter.length() == 0 || value != null && ("," + value + ",").contains("," + view.filter + ",")) {
                result.add(message);
            }
        }
        result.sort((a, b) -> {
            String x = String.valueOf(text(a, view.sortField)), y = String.valueOf(text(b, view.sortField));
            int order = x.length() != y.length() && x.matches("\\d+") && y.matches("\\d+") ? x.length() - y.length() : x.compareTo(y);
            return view.descending ? -order : order;
        });
        return result;
    }

    /** A folderReport data message with the folder, the mode (if any) and the number of messages. */
    private static Element report(Request r, View view, String mode) {
        Element report = r.data("folderReport");
        report.setAttribute("folder", r.xml.getAttribute("folder"));
        if (mode != null) {
            report.setAttribute("mode", mode);
        }
        report.setAttribute("messages", String.valueOf(view.messages.size()));
        return report;
    }

    /** Fills a report with the index, UID and the view's fields of its i-th message. */
    private static void item(Element report, View view, int i) {
        Element message = view.messages.get(i);
        report.setAttribute("index", String.valueOf(i));
        report.setAttribute("UID", text(message, "UID"));
        for (String field : view.fields) {
            Element value = child(message, field);
            if (value != null && !field.equals("UID")) {
                report.appendChild(report.getOwnerDocument().importNode(value, true));
            }
        }
    }

    private static List<String> uids(List<Element> messages) {
        List<String> result = new ArrayList<>();
        for (Element message : messages) {
            result.add(text(message, "UID"));
        }
        return result;
    }

    /** The element children of an element. */
    static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String tag) {
        for (Element child : children(parent)) {
            if (child.getTagName().equals(tag)) {
                return child;
            }
        }
        return null;
    }

    static String text(Element parent, String tag) {
        Element child = child(parent, tag);
        return child == null ? null : child.getTextContent();
    }
}
