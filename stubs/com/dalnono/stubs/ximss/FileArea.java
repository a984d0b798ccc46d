/*
 * STAND-IN, not the product: the file storage area of the XIMSS server stand-in (see
 * XimssServer). Each account's files are a real folder tree: its own folder, with a
 * "private" folder always there. fileList, fileDirCreate, fileCopy, fileRename, fileRemove
 * (a folder only when empty), fileStore (of the bytes POSTed to <session URL>UPLOAD/<id>),
 * fileAttrWrite (the accessPwd of a file, kept in accessPwd.properties), and the HTTP GETs
 * of <session URL>DOWNLOAD/<path> and of the share links /~user/<path> (not under private/)
 * and /~user/protected/<path>/pwd/<accessPwd>/<name> (the file private/<path>/<name>).
 */
package com.dalnono.stubs.ximss;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps file requests onto the account's folder on disk: every path goes through file(), which
 * resolves it canonically and gives null for any path that lands outside that folder, and the
 * private overload turns that null into an IOException. Bytes POSTed to UPLOAD wait in memory
 * under the session's urlID and upload id until one fileStore removes and writes them. The
 * passwords that fileAttrWrite keeps, keyed by the path relative to the account folder, are what
 * share() checks protected links against.
 */
public class FileArea {

    private final XimssServer server;
    /** The uploaded bytes by urlID/uploadID, until a fileStore takes them. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    FileArea(XimssServer server) {
        this.server = server;
    }

    /** The account's file of this storage path, or null if the path leaves its storage. */
    static File file(Account account, String path) throws IOException {
        new File(account.folder, "private").mkdirs();
        File root = account.folder.getCanonicalFile();
        File file = new File(root, path == null ? "" : path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private static File file(Request r, String attr) throws IOException {
        File file = file(r.session.account, r.xml.getAttribute(attr));
        if (file == null) {
            throw new IOException("illegal file name");
        }
        return file;
    }

    public String fileList(Request r) throws IOException {
        File[] files = file(r, "directory").listFiles();
        if (files == null) {
            return "file is not found";
        }
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (File file : files) {
            Element info = r.data("fileInfo");
            info.setAttribute("fileName", file.getName());
            if (file.isDirectory()) {
                info.setAttribute("type", "directory");
            } else {
                info.setAttribute("size", String.valueOf(file.length()));
            }
            info.setAttribute("timeModified", format.format(new Date(file.lastModified())));
        }
        return null;
    }

    public String fileDirCreate(Request r) throws IOException {
        File dir = file(r, "fileName");
        if (dir.exists()) {
            return "file already exists";
        }
        return dir.mkdir() ? null : "file is not found";
    }

    public String fileCopy(Request r) throws IOException {
        return copy(r, false);
    }

    public String fileRename(Request r) throws IOException {
        return copy(r, true);
    }

    private String copy(Request r, boolean move) throws IOException {
        File from = file(r, "fileName"), to = file(r, "newName");
        if (!from.exists() || !to.getParentFile().isDirectory()) {
            return "file is not found";
        }
        if (to.exists()) {
            return "file already exists";
        }
        if (move) {
            Files.move(from.toPath(), to.toPath());
        } else if (from.isDirectory()) {
            return "cannot copy a directory";
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
        return null;
    }

    public String fileRemove(Request r) throws IOException {
        File file = file(r, "fileName");
        String[] inside = file.list();
        if (!file.exists()) {
            return "file is not found";
        }
        if (inside != null && inside.length > 0) {
            return "directory is not empty";
        }
        return file.delete() ? null : "cannot remove the file";
    }

    public String fileStore(Request r) throws IOException {
        byte[] bytes = uploads.remove(r.session.urlID + "/" + r.xml.getAttribute("uploadID"));
        if (bytes == null) {
            return "uploaded data is not found";
        }
        File file = file(r, "fileName");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return null;
    }

    public String fileAttrWrite(Request r) throws IOException {
        File file = file(r, "fileName");
        if (!file.exists()) {
            return "file is not found";
        }
        NodeList key = r.xml.getElementsByTagName("key");
        Properties pwds = accessPwds(r.session.account);
        String path = r.session.account.folder.getCanonicalFile().toPath().relativize(file.toPath()).toString();
        if (key.getLength() == 0) {
            pwds.remove(path);
        } else {
            pwds.setProperty(path, key.item(0).getTextContent());
        }
        try (FileWriter out = new FileWriter(new File(r.session.account.folder, "accessPwd.properties"), StandardCharsets.UTF_8)) {
            pwds.store(out, null);
        }
        return null;
    }

    private static Properties accessPwds(Account account) throws IOException {
        Properties pwds = new Properties();
        File file = new File(account.folder, "accessPwd.properties");
        if (file.exists()) {
            try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
                pwds.load(in);
            }
        }
        return pwds;
    }

    /** POST <session URL>UPLOAD/<id> keeps the bytes; GET <session URL>DOWNLOAD/<path> sends a file. */
    void http(HttpExchange exchange, ServerSession session, String what, byte[] body) throws IOException {
        if (session == null) {
            XimssServer.send(exchange, 550, null, null);
        } else if (what.startsWith("UPLOAD/") && body != null) {
            uploads.put(session.urlID + "/" + what.substring(7), body);
            XimssServer.send(exchange, 200, null, null);
        } else {
            sendFile(exchange, what.startsWith("DOWNLOAD/") ? file(session.account, what.substring(9)) : null);
        }
    }

    /** GET /~user/<path>: a file not under private/, or one of private/ by its share password. */
    void share(HttpExchange exchange, String path) throws IOException {
        int slash = path.indexOf('/', 2);
        Account account = slash < 0 ? null : server.getAccount(path.substring(2, slash));
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        File file = null;
        if (account != null && rest.startsWith("protected/")) {
            int pwd = rest.lastIndexOf("/pwd/"), end = rest.indexOf('/', pwd + 5);
            if (pwd > 0 && end > 0) {
                file = file(account, "private" + rest.substring(9, pwd) + rest.substring(end));
                String expected = file == null ? null : accessPwds(account).getProperty(
                        account.folder.getCanonicalFile().toPath().relativize(file.toPath()).toString());
                file = rest.substring(pwd + 5, end).equals(expected) ? file : null;
            }
        } else if (account != null) {
            file = file(account, rest);
            file = file == null || file.toPath().startsWith(file(account, "private").toPath()) ? null : file;
        }
        sendFile(exchange, file);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            XimssServer.send(exchange, 404, null, null);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            XimssServer.send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }
}
