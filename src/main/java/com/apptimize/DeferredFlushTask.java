/*
 * Flushes the given BufferedStream when run, so a flush can be queued as a task.
 */
package com.apptimize;

class DeferredFlushTask extends BaseRunnable {

    final BufferedStream stream;

    DeferredFlushTask(BufferedStream bs) {
        stream = bs;
    }

    @Override
    public void run() {
        stream.flush();
    }
}
