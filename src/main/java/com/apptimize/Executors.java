/*
 * Holds the SDK's shared executors. All of them take threads from one factory that makes daemon
 * threads named SdkBackground, and daemon threads do not keep the JVM from exiting.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Executors {
    private static final ThreadFactory daemons = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new NamedThread(r, "SdkBackground");
            t.setDaemon(true);
            return t;
        }
    };
    /**
     * One worker thread runs tasks in submission order; ExperimentController's TaskQueue is built
     * on it.
     */
    static final ExecutorService queueExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(daemons);
    static final ExecutorService backgroundExecutor = java.util.concurrent.Executors.newCachedThreadPool(daemons);
    /**
     * One thread with an unbounded queue, so storage tasks run one at a time and submitting a task
     * never blocks.
     */
    static final ThreadPoolExecutor storageExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), daemons);
    static final ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(daemons);

    private Executors() {
    }
}
