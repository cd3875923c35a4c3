/*
 * Delays a Runnable on the shared scheduler with at most one run pending. schedule is ignored
 * while a run waits, and cancel drops the waiting run. perform clears pending under the lock
 * before running the task, so the task may schedule itself again.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ScheduledTask extends DelayedAction {
    private final Runnable task;
    private ScheduledFuture<?> pending;

    ScheduledTask(Runnable task) {
        this.task = task;
    }

    synchronized void schedule(long delayMs) {
        if (pending != null && !pending.isDone()) {
            return;
        }
        pending = Executors.scheduler.schedule(new DelegateRunnable(this), delayMs, TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    @Override
    void perform() {
        synchronized (this) {
            pending = null;
        }
        task.run();
    }
}
