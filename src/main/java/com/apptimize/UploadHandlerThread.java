/*
 * A named HandlerThread that also holds the queue it serves.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The background looper on which the upload queue waits for earlier work to finish.
 */
class UploadHandlerThread extends HandlerThread {
    final EventUploadQueue queue;

    UploadHandlerThread(EventUploadQueue queue) {
        super(EventTracker.TAG);
        this.queue = queue;
    }

    /**
     * getLooper returns null if the thread has not been started, and otherwise blocks until its
     * looper exists.
     */
    Looper looper() {
        return getLooper();
    }
}
