/*
 * Logs a warning about a checksum mismatch held in a ChecksumMismatchTask, with the current
 * process name, then reports the same mismatch through the handler's error response.
 */
package com.apptimize;

class ChecksumMismatchLogger extends BaseRunnable {

    final ChecksumMismatchTask task;
    private static final String messageFormat = "";

    ChecksumMismatchLogger(ChecksumMismatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Looked up once, so the log line and the report carry the same process name.
        final String processName = AppUtils.getCurrentProcessName(task.handler.context);
        Log2.warn(MessageHandler.TAG, String.format(messageFormat, task.name, processName, task.msgChecksum, task.myChecksum));

        task.handler.errorResponse.report(ReportKind.CHECKSUM_MISMATCH, new ChecksumMismatchDetails(this, processName));
    }
}
