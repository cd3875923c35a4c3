package com.apptimize;

class RequestSubmitTask extends BaseRunnable {

    final ExperimentSession session;
    private static final String taskName = "";

    RequestSubmitTask(ExperimentSession p) {
        session = p;
    }

    @Override
    public void run() {
        SafeRunner.execute(ExperimentSession.TAG, new ResponseHandler(this), taskName);
    }
}
