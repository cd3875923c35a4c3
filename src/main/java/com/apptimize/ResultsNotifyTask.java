package com.apptimize;

class ResultsNotifyTask extends BaseRunnable {

    final ResultsBatch batch;

    ResultsNotifyTask(ResultsBatch resultsBatch) {
        batch = resultsBatch;
    }

    @Override
    public void run() {
        int flag = IterationControl.flowFlag;
        for (ResultListener resultListener : batch.owner.listeners) {
            resultListener.onResults(batch.owner.getFetchResult(), batch.newResultsV3);
            if (flag != 0) {
                break;
            }
        }
    }
}
