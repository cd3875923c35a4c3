package com.apptimize;

class ThreadTrackingTask extends BaseRunnable {
    final ThreadGuardTask guardTask;

    ThreadTrackingTask(ThreadGuardTask threadGuardTask) {
        this.guardTask = threadGuardTask;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread outer = this.guardTask.scheduler.runningThread;
            this.guardTask.scheduler.runningThread = Thread.currentThread();
            try {
                if (ApptimizeRuntime.tracer != null) {
                    ApptimizeRuntime.tracer.beginRunnable(this.guardTask.val$runnable);
                }
                this.guardTask.val$runnable.run();
            } finally {
                if (ApptimizeRuntime.tracer != null) {
                    ApptimizeRuntime.tracer.end();
                }
                this.guardTask.scheduler.runningThread = outer;
            }
        }
    }
}
