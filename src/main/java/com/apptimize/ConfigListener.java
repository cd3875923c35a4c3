/*
 * Both calls delegate: completions are posted to MainThreadExecutor, and each context request
 * builds a new evaluation context from the controller.
 */
package com.apptimize;

/**
 * Lets the TagManager finish its group-list fetches on the SDK thread and read the targeting input.
 */
class ConfigListener implements TagCallback {
    final ExperimentController manager;

    ConfigListener(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void complete(Runnable task) {
        MainThreadExecutor.post(task);
    }

    @Override
    public EvaluationContext getEvaluationContext() {
        return manager.createEvaluationContext();
    }
}
