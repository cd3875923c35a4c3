/*
 * A runnable that calls submit on the session of the RequestSubmitTask it was given, on whichever
 * thread runs it.
 */
package com.apptimize;

/**
 * Hands the next stored update of the task's session to ExperimentController.
 */
class ResponseHandler extends BaseRunnable {
    final RequestSubmitTask task;

    ResponseHandler(RequestSubmitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.session.submit();
    }
}
