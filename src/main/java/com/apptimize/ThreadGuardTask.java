package com.apptimize;

class ThreadGuardTask extends BaseRunnable {
    final BaseRunnable val$runnable;
    final ActivityScheduler scheduler;

    ThreadGuardTask(ActivityScheduler activityScheduler, BaseRunnable baseRunnable) {
        this.scheduler = activityScheduler;
        this.val$runnable = baseRunnable;
    }

    @Override
    public void run() {
        SafeRunner.execute(ActivityScheduler.executorTag, new ThreadTrackingTask(this));
    }
}
