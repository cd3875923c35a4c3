/*
 * Process-wide handler thread created lazily; getInstance is synchronized and starts a fresh
 * thread whenever none exists or the previous one has died, so callers receive a started thread.
 */
package com.apptimize;

import android.os.HandlerThread;

final class BackgroundThread extends HandlerThread {
    private static BackgroundThread instance;

    private BackgroundThread() {
        super(BackgroundThread.class.getSimpleName());
    }

    static synchronized BackgroundThread getInstance() {
        if (instance == null || !instance.isAlive()) {
            instance = new BackgroundThread();
            instance.start();
        }
        return instance;
    }
}
