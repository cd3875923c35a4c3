package com.apptimize;

import java.util.Set;

/**
 * Reports a URL fetch result to the request's callback: the fetched value set on success, only the
 * URL on failure.
 */
class UrlFetchCallback {
    final UrlFetchTask task;

    UrlFetchCallback(UrlFetchTask task) {
        this.task = task;
    }

    void onSuccess(Set<String> values) {
        task.request.callback.onKeysChanged(task.request.url, values);
    }

    void onFailure() {
        task.request.callback.onKeyChanged(task.request.url);
    }
}
