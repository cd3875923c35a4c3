/*
 * Serves as the body of the executor's thread: it records the thread and its id on the executor,
 * releases the latch for a waiting starter, then enters the executor's run loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends BaseRunnable {

    final MainThreadExecutor executor;

    final CountDownLatch threadConditionLatch;

    ThreadStartTask(MainThreadExecutor executor, CountDownLatch latch) {
        this.executor = executor;
        threadConditionLatch = latch;
    }

    @Override
    public void run() {
        executor.thread = Thread.currentThread();
        executor.threadId = executor.thread.getId();
        // Counting down after both fields are set lets a thread waiting on the latch read them,
        // and it must come before runLoop, which may not return.
        threadConditionLatch.countDown();
        executor.runLoop();
    }
}
