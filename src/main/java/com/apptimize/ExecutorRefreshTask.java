package com.apptimize;

class ExecutorRefreshTask extends BaseRunnable {

    final MainThreadExecutor executor;

    ExecutorRefreshTask(MainThreadExecutor ex) {
        executor = ex;
    }

    @Override
    public void run() {
        executor.refresh();
    }
}
