/*
 * Creates daemon timers and repeats a keep-alive task every KEEP_ALIVE_MS, counted from the end of
 * each run.
 */
package com.apptimize;

import java.util.Timer;

class TimerProvider {
    static final long KEEP_ALIVE_MS = 30000L;

    Timer newTimer() {
        return new Timer(true);
    }

    ScheduledTask scheduleRepeating(final KeepAliveTask task) {
        final ScheduledTask[] handle = new ScheduledTask[1];
        handle[0] = new ScheduledTask(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Rescheduling in finally keeps the cycle going even when the task throws.
                    handle[0].schedule(KEEP_ALIVE_MS);
                }
            }
        });
        handle[0].schedule(KEEP_ALIVE_MS);
        return handle[0];
    }
}
