/*
 * Turns connection and command callbacks into work on a shared ViewTracker. Connecting and
 * refreshing both call `resetAndApply`, and connecting then starts the report manager. Incoming
 * data, state resets and disconnects drive the report manager directly. Messages and events are
 * wrapped in tasks and posted to the tracker's scheduler rather than handled inline, and record
 * changes are added to the tracker's assets.
 */
package com.apptimize;

import org.json.JSONObject;

class ConnectionEventForwarder implements CommandHandler {
    final ViewTracker tracker;

    private ConnectionEventForwarder(ViewTracker viewTracker) {
        this.tracker = viewTracker;
    }

    /**
     * Delegates to the private constructor; the marker argument only selects this overload.
     */
    ConnectionEventForwarder(ViewTracker viewTracker, ConstructorAccessMarker marker) {
        this(viewTracker);
    }

    @Override
    public void onConnected() {
        // Tracker state is re-applied before report collection starts.
        this.tracker.resetAndApply();
        this.tracker.reportManager.start();
    }

    @Override
    public void onDataReceived(JSONObject json) {
        this.tracker.reportManager.update(json);
    }

    @Override
    public void onStateReset(JSONObject json) {
        this.tracker.reportManager.reset();
    }

    @Override
    public void onDisconnected() {
        this.tracker.reportManager.stop();
    }

    @Override
    public void onMessage(JSONObject json) {
        // Posting moves the handling onto the scheduler's thread instead of the caller's.
        this.tracker.scheduler.post(new MessageForwardTask(this, json));
    }

    @Override
    public void onRefresh(JSONObject json) {
        this.tracker.resetAndApply();
    }

    @Override
    public void onEventReceived(JSONObject json) {
        this.tracker.scheduler.post(new MessageDispatchTask(this, json));
    }

    @Override
    public void onRecordChanged(JSONObject json) {
        // The record JSON is stored as received in the tracker's asset collection.
        this.tracker.assets.add(json);
    }
}
