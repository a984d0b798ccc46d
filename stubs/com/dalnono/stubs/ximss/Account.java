/*
 * STAND-IN, not the product: an account of the XIMSS server stand-in (see XimssServer),
 * from one line of accounts.txt: "name@domain password options realName", options
 * comma-separated ("-" for none), password and realName URL-encoded (so that a space in
 * them is kept). Its state (files, preferences) is in its own folder.
 */
package com.dalnono.stubs.ximss;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class Account {

    public final String name;
    public final String password;
    public final List<String> options;
    public final String realName;
    /** dataFolder/<name>: the account's files and state. */
    public final File folder;

    Account(XimssServer server, String line) {
        String[] fields = line.trim().split("\\s+", 4);
        name = XimssServer.fullName(fields[0]);
        password = URLDecoder.decode(fields[1], StandardCharsets.UTF_8);
        options = fields[2].equals("-") ? Arrays.<String>asList() : Arrays.asList(fields[2].split(","));
        realName = fields.length > 3 ? URLDecoder.decode(fields[3], StandardCharsets.UTF_8) : "";
        folder = new File(server.dataFolder, name);
        folder.mkdirs();
    }
}
