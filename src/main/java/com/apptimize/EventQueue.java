/*
 * The queue that EventTracker hands records to. enqueueEvent takes a builder with its upload
 * policy, onBatchUploaded reports uploaded events, and onDeferredReleased passes on the allowed
 * event types.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

interface EventQueue {
    void close();

    boolean isClosed();

    void startSync();

    void finishSync();

    void setUserId(String userId);

    void enqueueEvent(EventBuilder<?, ?> event, UploadPolicy policy);

    void onBatchUploaded(List<JSONObject> uploaded, HttpURLConnection connection);

    void flushPending();

    void onDeferredReleased(Set<EventType> allowed);
}
