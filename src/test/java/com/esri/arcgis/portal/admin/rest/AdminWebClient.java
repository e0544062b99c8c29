/*
 * Test helper that runs the admin service inside the test JVM and talks to it over HTTP.
 * startWithNewHome points the service at a fresh temporary home each time it is called, but
 * launches the server thread only on the first call, so later calls reuse the same server and
 * port. call wraps send in a retry loop that waits until the server accepts connections. Every
 * request asks for f=json, and every answer body is parsed into a JSONObject.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.portal.admin.AdminServer;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Test helper: the service started as its launcher starts it, on a free port with a new home folder. */
public class AdminWebClient {

    /**
     * Zero means no server has been started yet; it stays set for the rest of the JVM, so every
     * test class shares one server.
     */
    private static int port;

    /** Starts the service once per test run; each call gives it a new, empty home folder. */
    public static synchronized void startWithNewHome() throws Exception {
        // The home property changes on every call, while the server is started at most once below.
        System.setProperty("portal.home", Files.createTempDirectory("portal-home").toString());
        ConfigStoreFactory.closeConfigStore();
        if (port == 0) {
            // Binding port 0 makes the system pick a free port, which is then released and handed
            // to the service through portal.port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("portal.port", String.valueOf(port));
            Thread server = new Thread(() -> {
                try {
                    AdminServer.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // As a daemon thread, the server does not keep the JVM alive once the tests end.
            server.setDaemon(true);
            server.start();
        }
    }

    /** The status and the body of a call with f=json; a form body is sent for POST. */
    public static Answer call(String method, String path, String form) throws Exception {
        // Only ConnectException is retried, because the server may still be starting; other
        // failures propagate at once. Attempts 0 to 100 allow 100 sleeps of 200 ms, so about 20
        // seconds.
        for (int attempt = 0; ; attempt++) {
            try {
                return send(method, path, form);
            } catch (ConnectException starting) {
                if (attempt == 100) {
                    throw starting;
                }
                Thread.sleep(200);
            }
        }
    }

    private static Answer send(String method, String path, String form) throws Exception {
        boolean post = "POST".equals(method);
        // GET puts the query in the URL, and POST sends it as the body. A form of "a=1" gives
        // "f=json&a=1"; a null or empty form gives just "f=json".
        String query = "f=json" + (form == null || form.isEmpty() ? "" : "&" + form);
        URL url = new URL("http://localhost:" + port + "/admin" + path + (post ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so the recorded status is the one the service sent.
        connection.setInstanceFollowRedirects(false);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so error bodies are parsed as
        // JSON too.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Answer(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An answer of the service. */
    public static class Answer {
        public final int status;
        public final JSONObject json;

        Answer(int status, String body) {
            this.status = status;
            // The body must be a JSON object; anything else makes the JSONObject constructor
            // throw.
            this.json = new JSONObject(body);
        }
    }
}
