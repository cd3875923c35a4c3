/*
 * Passes the owner's fetch result and the batch snapshot to each of the owner's result listeners.
 */
package com.apptimize;

class ResultsNotifyTask extends BaseRunnable {

    final ResultsBatch batch;

    ResultsNotifyTask(ResultsBatch batch) {
        this.batch = batch;
    }

    @Override
    public void run() {
        // Read once before the loop; when it is nonzero, only the first listener is called.
        int flag = IterationControl.flowFlag;
        for (ResultListener resultListener : batch.owner.listeners) {
            resultListener.onResults(batch.owner.getFetchResult(), batch.snapshot);
            if (flag != 0) {
                break;
            }
        }
    }
}
