package com.apptimize;

class SchedulerTask extends BaseRunnable {

    final ReportManager reporter;

    final ActivityScheduler scheduler;

    SchedulerTask(ReportManager r, ActivityScheduler s) {
        reporter = r;
        scheduler = s;
    }

    @Override
    public void run() {
        scheduler.schedule(new ScheduleCallback(this));
    }
}
