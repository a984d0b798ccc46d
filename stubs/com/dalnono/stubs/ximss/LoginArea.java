/*
 * STAND-IN, not the product: the login and session area of the XIMSS server stand-in
 * (see XimssServer): listFeatures and signup before login, the account's status options, the server
 * time, the account's preferences (prefs.properties in its folder), reading its files
 * (profile.vcf as an XML vCard), noop, signalBind (with readIM the IMs kept for the
 * account come, see IMArea), licenseCheck and bye; and alert(),
 * the server's alert to an account's live sessions, as an administrator sends one.
 * licenseCheck always refuses: the media licence stays in force.
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class LoginArea {

    /** The options of an account made by signup. */
    public static final String DEFAULT_OPTIONS = "MobilePronto";

    private final XimssServer server;

    LoginArea(XimssServer server) {
        this.server = server;
    }

    /** The features it has before login: signup, and the plain-text password login. */
    @XimssServer.PreSession
    public String listFeatures(Request r) {
        Element features = r.data("features");
        r.add(features, "signup", null);
        r.add(features, "sasl", "PLAIN");
        return null;
    }

    @XimssServer.PreSession
    public String signup(Request r) throws Exception {
        String realName = r.xml.hasAttribute("realName") ? r.xml.getAttribute("realName") : "";
        return server.addAccount(r.xml.getAttribute("userName"), r.xml.getAttribute("password"), DEFAULT_OPTIONS, realName) == null
                ? "account already exists" : null;
    }

    public String readStatus(Request r) {
        Element status = r.data("status");
        for (String option : r.session.account.options) {
            r.add(status, "option", option);
        }
        return null;
    }

    public String readTime(Request r) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.data("currentTime").setAttribute("gmtTime", format.format(new Date()));
        return null;
    }

    public String prefsRead(Request r) throws Exception {
        Properties prefs = new Properties();
        File file = new File(r.session.account.folder, "prefs.properties");
        if (file.exists()) {
            try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
                prefs.load(in);
            }
        }
        Element data = r.data("prefs");
        for (String name : prefs.stringPropertyNames()) {
            r.add(data, name, prefs.getProperty(name));
        }
        return null;
    }

    public String fileRead(Request r) throws Exception {
        File file = new File(r.session.account.folder, r.xml.getAttribute("fileName"));
        if (!file.isFile()) {
            return "file is not found";
        }
        if (!"vcard".equals(r.xml.getAttribute("type"))) {
            return "unsupported file type";
        }
        Element data = r.data("fileData");
        data.setAttribute("fileName", r.xml.getAttribute("fileName"));
        data.setAttribute("type", "vcard");
        data.appendChild(VCards.toXML(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), data.getOwnerDocument()));
        return null;
    }

    public String noop(Request r) {
        return null;
    }

    /** Binds the session's client for calls, IMs and presence; mode="kill" closes the account's other sessions bound by the same client. */
    public String signalBind(Request r) throws Exception {
        if ("kill".equals(r.xml.getAttribute("mode"))) {
            for (ServerSession other : server.getSessions(r.session.account)) {
                if (other != r.session && other.binding != null
                        && other.binding.getAttribute("clientID").equals(r.xml.getAttribute("clientID"))) {
                    other.close();
                }
            }
        }
        r.session.binding = r.xml;
        if (r.xml.hasAttribute("readIM")) {
            IMArea.deliverKept(r.session);
        }
        return null;
    }

    public String licenseCheck(Request r) {
        return "license check refused";
    }

    public String bye(Request r) {
        r.session.close();
        return null;
    }

    /** Sends the server's alert with this text to the live sessions of the account. */
    public static void alert(XimssServer server, String accountName, String text) {
        Element alert = XimssServer.newDocument().createElement("alert");
        alert.setTextContent(text);
        server.push(accountName, alert);
    }
}
