/*
 * Groups uploads. scheduleSend queues one FlushRunnable 15 s ahead and ignores calls while that
 * flush is pending. sendNow cancels the waiting flush and submits one at once. stop shuts down the
 * single scheduler thread, so nothing more runs. upload builds one JSON body from the metrics
 * snapshot, the last upload time, the user data and the events, then POSTs it to each endpoint in
 * turn.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules uploads of the collected metrics and events and makes the upload request.
 */
class RequestSender {
    static final String TAG = RequestSender.class.getSimpleName();
    /**
     * In milliseconds, so any number of scheduleSend calls within the same 15 s collapse into one
     * flush.
     */
    static final long SEND_DELAY = 15000L;
    /**
     * Used for both connect and read, so an unresponsive endpoint can take up to 30 s to connect
     * plus 30 s to read before the next one is tried.
     */
    static final int TIMEOUT = 30000;

    volatile ExperimentController controller;
    private final AppContext env;
    /**
     * A single thread, so flushes never run at the same time.
     */
    private final ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    /**
     * The last scheduled or submitted flush; it is read and written only inside this object's
     * synchronized methods.
     */
    private Future<?> pending;
    private boolean stopped;

    RequestSender(AppContext env) {
        this.env = env;
    }

    void register(ExperimentController manager) {
        this.controller = manager;
    }

    synchronized void scheduleSend() {
        // A finished or cancelled future lets a new flush be scheduled. Calls after stop are
        // ignored because the shut-down executor would reject them.
        if (stopped || (pending != null && !pending.isDone())) {
            return;
        }
        pending = scheduler.schedule(new FlushRunnable(this, env), SEND_DELAY, TimeUnit.MILLISECONDS);
    }

    synchronized void sendNow() {
        if (stopped) {
            return;
        }
        if (pending != null) {
            // cancel(false) drops a flush that is still waiting but lets a running one finish; the
            // new flush then queues behind it on the single thread.
            pending.cancel(false);
        }
        pending = scheduler.submit(new FlushRunnable(this, env));
    }

    synchronized void stop() {
        stopped = true;
        // shutdownNow interrupts a running flush and discards queued ones.
        scheduler.shutdownNow();
    }

    /**
     * Posts the data to the first endpoint that accepts it; null when none did.
     */
    HttpURLConnection upload(List endpoints, ExperimentState state, ConfigSnapshot snapshot, Map<String, Object> userMetadata,
                             Map<String, Object> userAttributes, long lastUploaded, List<JSONObject> events, FetchResult fetchResult) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put("metrics", snapshot.toJson());
            json.put("lastUploaded", lastUploaded);
            // putOpt skips a null value, so absent user data is left out of the body instead of
            // being sent as null.
            json.putOpt("userMetadata", userMetadata == null ? null : new JSONObject(userMetadata));
            json.putOpt("userAttributes", userAttributes == null ? null : new JSONObject(userAttributes));
            json.put("events", new JSONArray(events));
            // The body is built once and reused for every endpoint attempt.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log2.error(TAG, e.getMessage(), e);
            return null;
        }
        // Endpoints are tried in list order and the first 2xx response wins. For example, if the
        // first of two endpoints answers 503, that connection is disconnected, a warning is
        // logged, and the second is tried.
        for (Object endpoint : endpoints) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(endpoint)).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the request stream before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    // The open connection is returned so the caller can read the response; the
                    // caller then owns it.
                    return connection;
                }
                Log2.warn(TAG, endpoint + " " + status);
                connection.disconnect();
            } catch (IOException e) {
                // A network error on one endpoint is only logged before moving to the next; when
                // every endpoint fails, the result is null.
                Log2.warn(TAG, String.valueOf(endpoint), e);
            }
        }
        return null;
    }
}
