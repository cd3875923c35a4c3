package com.apptimize;

class SchedulerDispatchTask extends BaseRunnable {
    final ActivityScheduler val$scheduler;
    final ReportManager reportManager;

    SchedulerDispatchTask(ReportManager reportManager, ActivityScheduler activityScheduler) {
        this.reportManager = reportManager;
        this.val$scheduler = activityScheduler;
    }

    @Override
    public void run() {
        this.val$scheduler.enqueue(new RunnableWrapper(this));
    }
}
