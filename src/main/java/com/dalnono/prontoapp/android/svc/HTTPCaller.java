/*
 * Handles callback calls over HTTP, each request on its own background thread. checkCallbackCall
 * probes the server and sets Core.canCallbackCall and the server's number list. callbackCall asks
 * the current session to place a call. Both go through get, which returns a 2xx body as UTF-8 text
 * and turns any other status into an IOException.
 */
package com.dalnono.prontoapp.android.svc;

import android.net.Uri;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Callback calls: the server rings my own phone number and bridges it to the peer.
 * The server's CALLBACK resource lists the numbers it calls from, one a line; a session's
 * CALLBACK resource takes the call request.
 */
public class HTTPCaller {

    public static void checkCallbackCall() {
        final String url = "http://" + Core.getServerName() + "/CALLBACK";
        // The flag is cleared at once, so callers see false until the background check succeeds;
        // any failure leaves it false.
        Core.canCallbackCall = false;
        new Thread() {
            public void run() {
                try {
                    String numbers = get(url).trim();
                    Core.canCallbackCall = true;
                    if (numbers.length() > 0) {
                        // An empty body still marks the feature available but keeps the numbers
                        // set earlier; the split accepts any run of whitespace between numbers.
                        CGPContact.setDalnonoServerNumbers(numbers.split("\\s+"));
                    }
                    DebugLog.info("callback calls are available");
                } catch (Exception err) {
                    DebugLog.info("callback calls are not available: " + err.getMessage());
                }
            }
        }.start();
    }

    public static void callbackCall(String peer) {
        // Uri.encode escapes both numbers, so characters such as + or spaces survive the query
        // string.
        final String url = Core.getSessionUrl() + "/CALLBACK?from="
                + Uri.encode(Core.getMyGSMNumber()) + "&to=" + Uri.encode(peer);
        new Thread() {
            public void run() {
                try {
                    get(url);
                } catch (Exception err) {
                    DebugLog.err("callback call failed", err);
                    Core.broadcastError(R.string.callOpFailed, err.getMessage());
                }
            }
        }.start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any 2xx status passes: 204 / 100 is 2, while 404 gives 4 and throws with the status
            // line.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
            input.close();
            return data.toString("UTF-8");
        } finally {
            // This runs both on success and when an error is thrown, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
