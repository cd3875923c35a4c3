/*
 * Sends JSON requests on the background executor. request opens the connection through open, reads
 * the body with readBody, parses it as a JSON object and hands the result to the callback on that
 * background thread. open sets the timeouts from Settings and the identifying headers, and turns
 * the request into a POST only when a body is given. Any I/O, JSON or runtime failure while
 * opening or reading reaches onFailure, and the connection is disconnected on both paths.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Timeouts in milliseconds, passed straight to the connection's connect and read timeouts.
     */
    static final class Settings {
        final int connectTimeoutMs;
        final int readTimeoutMs;

        Settings(int connectTimeoutMs, int readTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
        }
    }

    private final ApiEndpoints endpoints;
    private final SecureRandom random;
    private final ClientInfo clientInfo;
    private final String appKey;
    private final Environment environment;
    private final Settings settings;

    ApiClient(ApiEndpoints endpoints, SecureRandom random, ClientInfo clientInfo, String appKey, Environment environment, Settings settings) {
        this.endpoints = endpoints;
        this.random = random;
        this.clientInfo = clientInfo;
        this.appKey = appKey;
        this.environment = environment;
        this.settings = settings;
    }

    ApiEndpoints getEndpoints() {
        return endpoints;
    }

    void request(final String url, final String body, final ResponseCallback callback) {
        Executors.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                JSONObject json;
                try {
                    connection = open(url, body);
                    json = new JSONObject(readBody(connection));
                } catch (IOException | JSONException | RuntimeException e) {
                    // The connection is null when open itself threw, so there is nothing to
                    // disconnect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Log2.warn(TAG, url, e);
                    callback.onFailure(e);
                    return;
                }
                try {
                    // Exceptions from onResponse are not caught here; the finally only disconnects
                    // after the callback returns or throws, so the callback must read what it
                    // needs from the connection before returning.
                    callback.onResponse(json, connection);
                } finally {
                    connection.disconnect();
                }
            }
        });
    }

    HttpURLConnection open(String url, String body) throws IOException {
        AppUtils.tagThreadStats();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(settings.connectTimeoutMs);
        connection.setReadTimeout(settings.readTimeoutMs);
        connection.setRequestProperty("User-Agent", clientInfo.userAgent());
        connection.setRequestProperty("X-App-Key", appKey);
        // A fresh random 64-bit value for each request, written as unsigned hexadecimal without
        // leading zeros; for example, 255 becomes "ff".
        connection.setRequestProperty("X-Request-Id", Long.toHexString(random.nextLong()));
        // A null or empty body leaves the default method, which is GET for HttpURLConnection.
        if (body != null && !body.isEmpty()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The fixed length is the byte count after UTF-8 encoding, not the character count.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    static String readBody(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Any status outside 200–299 becomes an IOException; for example, 404 gives "HTTP 404",
        // which request reports through onFailure.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
