/*
 * A FIFO queue and a running flag are guarded by the instance lock, and only one wrapper is with
 * the executor at a time. Each wrapper schedules the next task in a finally block, so a task that
 * throws does not stall the queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the added tasks one after another on the given executor.
 */
final class TaskQueue {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    synchronized void add(Runnable task) {
        tasks.add(task);
        if (!running) {
            next();
        }
    }

    private synchronized void next() {
        final Runnable task = tasks.poll();
        // Cleared when the queue drains, so that the next add submits work again.
        running = task != null;
        if (task == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    next();
                }
            }
        });
    }
}
