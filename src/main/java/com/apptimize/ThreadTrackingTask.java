/*
 * Runs the guard task's runnable while the scheduler's runningThread field names the current
 * thread, then restores the previous value. When a tracer is installed, the run is wrapped in
 * tracer begin and end calls.
 */
package com.apptimize;

class ThreadTrackingTask extends BaseRunnable {
    final ThreadGuardTask guardTask;

    ThreadTrackingTask(ThreadGuardTask guardTask) {
        this.guardTask = guardTask;
    }

    @Override
    public void run() {
        // Locks on this task object, so only concurrent runs of this same instance are serialized;
        // other instances can still write runningThread at the same time.
        synchronized (this) {
            Thread previous = this.guardTask.scheduler.runningThread;
            this.guardTask.scheduler.runningThread = Thread.currentThread();
            try {
                if (ApptimizeRuntime.tracer != null) {
                    ApptimizeRuntime.tracer.beginRunnable(this.guardTask.runnable);
                }
                this.guardTask.runnable.run();
            } finally {
                if (ApptimizeRuntime.tracer != null) {
                    ApptimizeRuntime.tracer.end();
                }
                // Restored in finally, so a runnable that throws does not leave the field naming
                // this thread. Saving the previous value lets nested runs unwind to the outer
                // thread.
                this.guardTask.scheduler.runningThread = previous;
            }
        }
    }
}
