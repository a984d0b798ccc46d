/*
 * STAND-IN, not the product: the callback-call resources of the XIMSS server stand-in
 * (see XimssServer), which the client's HTTPCaller asks over plain HTTP. GET /CALLBACK
 * lists the numbers the server calls from, one a line: none, as the stand-in has no phone
 * line. GET <session URL>/CALLBACK?from=<my number>&to=<peer> takes a session's callback
 * request and records it, "from to" a line, in callbacks.txt in the account's folder;
 * ringing the two numbers and bridging them is a phone network's work and is not done here.
 */
package com.dalnono.stubs.ximss;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CallbackArea {

    /** Answers GET /CALLBACK, or a session's CALLBACK request (session null: no such session). */
    static void http(HttpExchange exchange, ServerSession session, boolean isSessionURL, Map<String, String> query) throws Exception {
        if (!isSessionURL) {
            XimssServer.send(exchange, 200, "text/plain; charset=utf-8", null);
        } else if (session == null) {
            XimssServer.send(exchange, 550, null, null);
        } else if (query.get("from") == null || query.get("from").isEmpty() || query.get("to") == null || query.get("to").isEmpty()) {
            XimssServer.send(exchange, 400, null, null);
        } else {
            synchronized (CallbackArea.class) {
                try (FileWriter out = new FileWriter(new File(session.account.folder, "callbacks.txt"), StandardCharsets.UTF_8, true)) {
                    out.write(query.get("from") + " " + query.get("to") + "\n");
                }
            }
            XimssServer.send(exchange, 200, "text/plain; charset=utf-8", null);
        }
    }
}
