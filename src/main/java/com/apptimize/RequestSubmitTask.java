/*
 * Runs a ResponseHandler built from this task through SafeRunner under the ExperimentSession tag;
 * the handler reaches the session through this task.
 */
package com.apptimize;

class RequestSubmitTask extends BaseRunnable {

    final ExperimentSession session;
    private static final String taskName = "";

    RequestSubmitTask(ExperimentSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        SafeRunner.execute(ExperimentSession.TAG, new ResponseHandler(this), taskName);
    }
}
