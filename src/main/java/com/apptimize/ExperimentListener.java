/*
 * Reacts to any data change by asking the reporter to send variables, but only while it reports
 * being connected; both results are ignored.
 */
package com.apptimize;

final class ExperimentListener implements DataListener {
    private final EventReporter reporter;

    ExperimentListener(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onDataChanged(FetchResult oldResult, FetchResult newResult) {
        if (reporter.isConnected()) {
            reporter.sendVariables();
        }
    }
}
