/*
 * Runs on a timer and flushes session info once, one tick after new records stop arriving.
 */
package com.apptimize;

import java.util.TimerTask;

class FlushTask extends TimerTask {
    /**
     * Starts true, so nothing is flushed until a tick has first seen new records.
     */
    private boolean flushed = true;

    @Override
    public void run() {
        if (FileLogger.lastFlushTime == 0) {
            // Records were written since the last tick.
            FileLogger.lastFlushTime = System.currentTimeMillis();
            flushed = false;
        } else if (!flushed) {
            // A whole tick without records: logging has gone idle.
            flushed = true;
            FileLogger.flushSessionInfo();
        }
    }
}
