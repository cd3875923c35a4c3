package com.apptimize;

class SchedulerEnqueueTask extends BaseRunnable {
    final BaseRunnable val$runnable;
    final ActivityScheduler scheduler;

    SchedulerEnqueueTask(ActivityScheduler activityScheduler, BaseRunnable baseRunnable) {
        this.scheduler = activityScheduler;
        this.val$runnable = baseRunnable;
    }

    @Override
    public void run() {
        this.scheduler.enqueue(this.val$runnable);
    }
}
