/*
 * STAND-IN, not the product: the CommuniGate Pro server cannot be had, so this is a
 * small XIMSS server over the HTTP binding, on 127.0.0.1, for the tests and for
 * running the app against. Run on its own (after `mvn test-compile`):
 *   java -cp target/test-classes com.dalnono.stubs.ximss.XimssServer <port> <dataFolder>
 * The core: the HTTP binding (GET /ximsslogin/?userName=&password= logs in,
 * POST /ximsslogin/ runs pre-session requests, POST /Session/<urlID>/sync?reqSeq=N
 * runs requests, GET /Session/<urlID>/get?ackSeq=N&maxWait=S long-polls the async
 * messages, HTTP 550 = no such session), the accounts (dataFolder/accounts.txt,
 * seeded from stubs/data/accounts.txt) with one state folder each
 * (dataFolder/<name@domain>/), the sessions with their async queues, and push()
 * to another account's live sessions. Each request goes by its tag to the public
 * method of that name, taking a Request and returning the errorText or null, in one
 * of the area classes listed in the constructor (one class per area of the protocol);
 * GET /Session/<urlID>/MIME/<folder>/<UID>-<partID>-B is MailboxArea's.
 */
package com.dalnono.stubs.ximss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XimssServer {

    /** The domain of the accounts; a name without "@" is taken in it. */
    public static final String DOMAIN = "pronto.example";

    /** Marks a handler that may run before login (POST /ximsslogin/). */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PreSession {
    }

    /** An area that must know when a session ends (closed, bye or killed). */
    public interface SessionEnd {
        void sessionClosed(ServerSession session);
    }

    public final File dataFolder;
    private HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, ServerSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Method> handlers = new HashMap<>();
    private final Map<String, Object> handlerAreas = new HashMap<>();
    private final FileArea fileArea = new FileArea(this);
    public final MUCArea mucArea = new MUCArea(this);
    public final MailboxArea mailboxArea = new MailboxArea(this);

    public XimssServer(int port, File dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        dataFolder.mkdirs();
        File accountsFile = new File(dataFolder, "accounts.txt");
        if (!accountsFile.exists()) {
            try (InputStream in = XimssServer.class.getResourceAsStream("/stubs-data/accounts.txt")) {
                Files.copy(in, accountsFile.toPath());
            }
        }
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                Account account = new Account(this, line);
                accounts.put(account.name, account);
            }
        }
        for (Object area : new Object[] {new LoginArea(this), new RosterArea(this), mailboxArea, fileArea, new CallArea(this), new IMArea(this)}) {
            for (Method method : area.getClass().getDeclaredMethods()) {
                if (java.lang.reflect.Modifier.isPublic(method.getModifiers())
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Request.class) {
                    handlers.put(method.getName(), method);
                    handlerAreas.put(method.getName(), area);
                }
            }
        }
        listen(port);
    }

    /** Answers on this port (0: a free one), again after stopListening. */
    public void listen(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops answering, as when the network to the server is lost: the connections drop, the sessions stay. */
    public void stopListening() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        XimssServer server = new XimssServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("XIMSS stand-in on 127.0.0.1:" + server.getPort() + ", data in " + server.dataFolder);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        for (ServerSession session : sessions.values()) {
            session.close();
        }
        http.stop(1);
        pool.shutdownNow();
    }

    /** The account by its name (a name without "@" is in DOMAIN), or null. */
    public synchronized Account getAccount(String name) {
        return accounts.get(fullName(name));
    }

    public static String fullName(String name) {
        return (name.indexOf('@') < 0 ? name + "@" + DOMAIN : name).toLowerCase();
    }

    /** Creates an account and appends it to accounts.txt; null if the name is taken. */
    public synchronized Account addAccount(String name, String password, String options, String realName) throws Exception {
        String line = fullName(name) + " " + URLEncoder.encode(password, StandardCharsets.UTF_8) + " " + options
                + " " + URLEncoder.encode(realName, StandardCharsets.UTF_8);
        if (accounts.containsKey(fullName(name))) {
            return null;
        }
        Account account = new Account(this, line);
        try (FileWriter out = new FileWriter(new File(dataFolder, "accounts.txt"), StandardCharsets.UTF_8, true)) {
            out.write(line + "\n");
        }
        accounts.put(account.name, account);
        return account;
    }

    /** All live sessions. */
    public List<ServerSession> getSessions() {
        return new ArrayList<>(sessions.values());
    }

    /** The live sessions of an account. */
    public List<ServerSession> getSessions(Account account) {
        List<ServerSession> result = new ArrayList<>();
        for (ServerSession session : sessions.values()) {
            if (session.account == account) {
                result.add(session);
            }
        }
        return result;
    }

    /** Queues an async message (it has no id) for every live session of the named account. */
    public void push(String accountName, Element message) {
        String text = toText(message);
        for (ServerSession session : getSessions(getAccount(accountName))) {
            session.push(text);
        }
    }

    void removeSession(ServerSession session) {
        if (sessions.remove(session.urlID) != null) {
            for (Object area : new java.util.HashSet<>(handlerAreas.values())) {
                if (area instanceof SessionEnd) {
                    ((SessionEnd) area).sessionClosed(session);
                }
            }
            mucArea.sessionClosed(session);
        }
    }

    private void handle(HttpExchange exchange) {
        int code = 200;
        String reply = null;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            boolean isPost = "POST".equals(exchange.getRequestMethod());
            byte[] raw = isPost ? exchange.getRequestBody().readAllBytes() : null;
            String body = isPost ? new String(raw, StandardCharsets.UTF_8) : null;
            String[] parts = path.split("/", 4);
            if (path.equals("/ximsslogin/")) {
                reply = isPost ? process(null, body) : login(query.get("userName"), query.get("password"));
            } else if (parts.length == 4 && parts[1].equals("Session") && parts[3].matches("(UPLOAD|DOWNLOAD)/.*")) {
                fileArea.http(exchange, sessions.get(parts[2]), parts[3], raw);
                return;
            } else if (parts.length == 4 && parts[1].equals("Session") && parts[3].startsWith("MIME/")) {
                mailboxArea.mime(exchange, sessions.get(parts[2]), parts[3].substring(5));
                return;
            } else if (path.startsWith("/~")) {
                fileArea.share(exchange, path);
                return;
            } else if (path.equals("/CALLBACK") || parts.length == 4 && parts[1].equals("Session") && parts[3].equals("CALLBACK")) {
                CallbackArea.http(exchange, parts.length == 4 ? sessions.get(parts[2]) : null, parts.length == 4, query);
                return;
            } else if (parts.length == 4 && parts[1].equals("Session")) {
                ServerSession session = sessions.get(parts[2]);
                if (session != null && parts[3].equals("sync") && isPost) {
                    reply = session.sync(query.get("reqSeq"), body);
                } else if (session != null && parts[3].equals("get")) {
                    reply = session.poll(Long.parseLong(query.get("ackSeq")), Integer.parseInt(query.get("maxWait")));
                } else {
                    code = session == null ? 550 : 404;
                }
                if (reply == null && code == 200) {
                    code = 550;
                }
            } else {
                code = 404;
            }
        } catch (Exception err) {
            err.printStackTrace();
            code = 500;
        }
        try {
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception err) {
            // the client has gone
        } finally {
            exchange.close();
        }
    }

    /** Sends a reply of this code, with this content type and body if not null, and ends the exchange. */
    static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws java.io.IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private String login(String userName, String password) {
        Document doc = newDocument();
        Element reply = doc.createElement("XIMSS");
        Account account = userName == null ? null : getAccount(userName);
        if (account == null || !account.password.equals(password)) {
            Element response = doc.createElement("response");
            response.setAttribute("errorText", account == null ? "unknown account" : "incorrect password or account name");
            reply.appendChild(response);
        } else {
            ServerSession session = new ServerSession(this, account, UUID.randomUUID().toString().replace("-", ""));
            sessions.put(session.urlID, session);
            Element xml = doc.createElement("session");
            xml.setAttribute("urlID", session.urlID);
            xml.setAttribute("userName", account.name);
            xml.setAttribute("realName", account.realName);
            reply.appendChild(xml);
        }
        return toText(reply);
    }

    /** Runs the requests of one <XIMSS> body; the reply has each one's data, then its response. */
    String process(ServerSession session, String body) throws Exception {
        Element requests = parse(body);
        Element reply = newDocument().createElement("XIMSS");
        for (Node node = requests.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Request request = new Request(this, session, (Element) node, reply);
            String tag = request.xml.getTagName();
            Method handler = handlers.get(tag);
            String errorText;
            if (handler == null) {
                errorText = "unknown request: " + tag;
            } else if (session == null && !handler.isAnnotationPresent(PreSession.class)) {
                errorText = "not allowed before login: " + tag;
            } else {
                try {
                    errorText = (String) handler.invoke(handlerAreas.get(tag), request);
                } catch (InvocationTargetException err) {
                    err.getCause().printStackTrace();
                    errorText = String.valueOf(err.getCause().getMessage());
                }
            }
            request.respond(errorText);
        }
        return toText(reply);
    }

    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    public static Element parse(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    public static String toText(Element xml) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(xml), new StreamResult(out));
            return out.toString();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
