/*
 * Runs captureUpdate on the ReportManager of the SchedulerDispatchTask it was given.
 */
package com.apptimize;

class RunnableWrapper extends BaseRunnable {
    final SchedulerDispatchTask task;

    RunnableWrapper(SchedulerDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.reportManager.captureUpdate();
    }
}
