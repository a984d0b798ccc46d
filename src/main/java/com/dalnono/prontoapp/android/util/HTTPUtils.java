/*
 * Sends a stream as a POST body, checks the status, and releases the connection whether the call
 * succeeds or throws.
 */
package com.dalnono.prontoapp.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPUtils {

    // POSTs the stream's bytes to the URL; a non-2xx answer is an IOException
    public static void upload(String url, InputStream body, String contentType, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The timeout is given in seconds: 15 becomes 15000 ms for connecting and for each
            // read.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // Chunk size 0 selects the default chunk length, so the body streams out without being
            // buffered to learn its length.
            connection.setChunkedStreamingMode(0);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies until the stream ends; the body stream is left open for the caller.
            while ((n = body.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            int code = connection.getResponseCode();
            // 201 / 100 is 2 and passes; 302 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("upload failed: " + code + ' ' + connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }
}
