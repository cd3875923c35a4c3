/*
 * Runs tasks one at a time, in submission order, on a single daemon thread shared through a static
 * instance. start publishes a new executor only after its latch opens. post and runAndWait run a
 * task inline on that thread and queue it otherwise; runAndWait also blocks until the task ends.
 * shutdown clears the instance and queues an ExecutorRefreshTask behind pending work, and refresh
 * keeps a loop running only while its executor is still the instance.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

final class MainThreadExecutor {
    static final String TAG = "MainThreadExecutor";
    private static volatile MainThreadExecutor instance;

    volatile Thread thread;
    volatile long threadId;
    private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
    private volatile boolean running = true;

    private MainThreadExecutor() {
    }

    static synchronized MainThreadExecutor start() throws ThreadHelperNotInitializedException {
        // A live instance is reused; a stopped or absent one is replaced by a new executor and a
        // new thread.
        if (instance != null && instance.running) {
            return instance;
        }
        MainThreadExecutor executor = new MainThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1);
        Thread worker = new NamedThread(new ThreadStartTask(executor, latch), "SdkMainThread");
        worker.setDaemon(true);
        worker.start();
        try {
            // Waits up to 5 seconds for the started task to open the latch; a timeout or an
            // interrupt throws, and nothing is published.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new ThreadHelperNotInitializedException();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ThreadHelperNotInitializedException();
        }
        instance = executor;
        return executor;
    }

    static MainThreadExecutor getInstance() {
        return instance;
    }

    static boolean isOnThread() {
        MainThreadExecutor executor = instance;
        return executor != null && Thread.currentThread() == executor.thread;
    }

    static void post(Runnable task) {
        // Running inline avoids queueing behind the caller itself, so a task posted from the SDK
        // thread runs before anything already queued.
        if (isOnThread()) {
            task.run();
        } else {
            postOrdered(task);
        }
    }

    static void postOrdered(Runnable task) {
        MainThreadExecutor executor = instance;
        // Without a running executor, the task is logged and dropped rather than run anywhere
        // else.
        if (executor == null || !executor.running) {
            Log2.warn(TAG, "SDK thread not running; task dropped");
            return;
        }
        executor.queue.add(task);
    }

    static void runAndWait(Runnable task) {
        // With no executor the task runs on the caller's thread; on the SDK thread it runs inline,
        // because waiting there for a queued task would never finish.
        if (isOnThread() || instance == null) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        postOrdered(new WaitTask(task, done));
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static synchronized void shutdown() {
        MainThreadExecutor executor = instance;
        if (executor != null) {
            executor.queue.add(new ExecutorRefreshTask(executor));
            instance = null;
        }
    }

    void runLoop() {
        while (running) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            // A RuntimeException from one task is logged and the loop goes on; an interrupt while
            // waiting ends the loop.
            try {
                task.run();
            } catch (RuntimeException e) {
                Log2.error(TAG, "Task failed on SDK thread", e);
            }
        }
    }

    void refresh() {
        running = instance == this;
    }

    private static final class WaitTask implements Runnable {
        private final Runnable task;
        private final CountDownLatch latch;

        WaitTask(Runnable task, CountDownLatch latch) {
            this.task = task;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                latch.countDown();
            }
        }
    }
}
