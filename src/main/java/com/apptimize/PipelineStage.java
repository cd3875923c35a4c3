/*
 * Walks a linked list of fetch sources in order: each stage fetches from its source and passes a
 * stage for the rest of the list as the callback, and the end of the list calls onDone.
 */
package com.apptimize;

/**
 * One link of the chain over the fetch sources: runs the current source, then the rest, then onDone.
 */
class PipelineStage extends BatchCallback {
    private final ListNode<ExtraFetchSource> sources;
    private final BatchCallback onDone;
    private final PipelineType usage;
    private final ExperimentPayload experiments;

    PipelineStage(ListNode<ExtraFetchSource> sources, BatchCallback onDone, PipelineType usage, ExperimentPayload experiments) {
        this.sources = sources;
        this.onDone = onDone;
        this.usage = usage;
        this.experiments = experiments;
    }

    @Override
    void proceed() {
        if (sources == null) {
            onDone.proceed();
            return;
        }
        BatchCallback next = new PipelineStage(sources.getNext(), onDone, usage, experiments);
        // A null source is skipped without a fetch.
        if (sources.getValue() == null) {
            next.proceed();
        } else {
            sources.getValue().fetch(usage, experiments, next);
        }
    }

    /**
     * Any failure goes straight to onDone, so the later sources never run.
     */
    @Override
    void onFailure() {
        onDone.onFailure();
    }
}
