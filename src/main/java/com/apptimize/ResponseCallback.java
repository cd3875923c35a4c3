/*
 * Handles completion of one metadata request. A response sets PROCESSING to true and DOWNLOADING
 * to false on the manager, then handles the body synchronously through ResponseHandlerRunnable. A
 * failure is logged under the task's urlsHash and ends the request with false.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Result of one metadata URL request of a UrlsFetchTask.
 */
class ResponseCallback {
    final UrlsFetchTask task;

    ResponseCallback(UrlsFetchTask task) {
        this.task = task;
    }

    public void onResponse(JSONObject body, HttpURLConnection connection) {
        ConfigManager.updateConfigKey(task.manager, ConfigKeys.PROCESSING, true, ConfigKeys.DOWNLOADING, false);
        new ResponseHandlerRunnable(task.manager, body, connection, task.urlsHash).run();
    }

    public void onFailure(Exception error) {
        Log2.warn(ConfigManager.TAG, task.urlsHash, error);
        task.manager.finishRequest(false);
    }
}
