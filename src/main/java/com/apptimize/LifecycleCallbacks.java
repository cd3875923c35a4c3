/*
 * Declares a sequence number plus start, pause and save-notification hooks.
 */
package com.apptimize;

interface LifecycleCallbacks {
    long getSequenceNumber();

    void start();

    void pause();

    void notifySaved();
}
