package com.apptimize;

class RefreshTask2 extends BaseRunnable {

    final MainThreadExecutor executor;

    RefreshTask2(MainThreadExecutor ex) {
        executor = ex;
    }

    @Override
    public void run() {
        executor.refresh();
    }
}
