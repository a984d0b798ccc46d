/*
 * Runs HTTPUtils.upload against a small JDK HTTP server on the loopback address. The handler reads
 * the whole request and records its method, path, Content-Type and body as one line in received.
 * It then answers with the status code the test put in answer. One test checks what is posted, the
 * other that a refused upload throws.
 */
package com.dalnono.prontoapp.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPUtilsTest {

    private HttpServer server;
    private String received;
    private int answer;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8");
                // A length of -1 sends a reply with no body, so only the status code matters.
                exchange.sendResponseHeaders(answer, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Session/1/UPLOAD/abc";
    }

    @Test
    public void postsTheStream() throws IOException {
        answer = 200;
        HTTPUtils.upload(url(), new ByteArrayInputStream("file data".getBytes()), "application/octet-stream", 5);
        // The stream goes out as the POST body with the given type, to the exact path of the URL.
        assertEquals("POST /Session/1/UPLOAD/abc application/octet-stream file data", received);
    }

    @Test
    public void refusedUploadThrows() {
        answer = 404;
        try {
            HTTPUtils.upload(url(), new ByteArrayInputStream("x".getBytes()), "application/octet-stream", 5);
            // Reached only if a 404 answer does not raise IOException.
            fail();
        } catch (IOException expected) {
        }
    }
}
