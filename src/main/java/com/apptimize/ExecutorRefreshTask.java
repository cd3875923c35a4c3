/*
 * Runnable that calls refresh on the given MainThreadExecutor when it runs.
 */
package com.apptimize;

class ExecutorRefreshTask extends BaseRunnable {

    final MainThreadExecutor executor;

    ExecutorRefreshTask(MainThreadExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        executor.refresh();
    }
}
