/*
 * Implementations are told which pipeline they run in, so one step can act differently for
 * downloads and uploads.
 */
package com.apptimize;

/**
 * A step run for every download or upload of an experiment payload; it ends by continuing or failing onDone.
 */
interface ExtraFetchSource {
    void fetch(PipelineType usage, ExperimentPayload experiments, BatchCallback onDone);
}
