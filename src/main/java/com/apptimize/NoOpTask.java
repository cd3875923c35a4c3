/*
 * Does nothing when run; fits wherever a task is required but no work is.
 */
package com.apptimize;

final class NoOpTask extends BaseRunnable {

    @Override
    public void run() {
    }
}
