/*
 * As a pipeline step, lets the batch proceed whenever an experiment payload is present and reports
 * failure when it is null.
 */
package com.apptimize;

/**
 * The first fetch source of ExperimentController's pipeline, tied to the session settings.
 */
class SessionFetchSource implements ExtraFetchSource {
    final SessionConfig sessionConfig;

    SessionFetchSource(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void fetch(PipelineType usage, ExperimentPayload experiments, BatchCallback onDone) {
        if (experiments == null) {
            onDone.onFailure();
        } else {
            onDone.proceed();
        }
    }
}
