package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends BaseRunnable {

    final MainThreadExecutor executor;

    final CountDownLatch threadConditionLatch;

    ThreadStartTask(MainThreadExecutor ex, CountDownLatch l) {
        executor = ex;
        threadConditionLatch = l;
    }

    @Override
    public void run() {
        executor.thread = Thread.currentThread();
        executor.threadId = executor.thread.getId();
        threadConditionLatch.countDown();
        executor.runLoop();
    }
}
