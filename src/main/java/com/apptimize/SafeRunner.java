/*
 * Runs a Runnable and logs any RuntimeException under the given tag. The three-argument form also
 * renames the current thread for the run, and restores the old name in finally even when an Error
 * escapes.
 */
package com.apptimize;

final class SafeRunner {
    private SafeRunner() {
    }

    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log2.error(tag, task.getClass().getName(), e);
        }
    }

    static void execute(String tag, Runnable task, String name) {
        Thread current = Thread.currentThread();
        String oldName = current.getName();
        current.setName(name);
        try {
            execute(tag, task);
        } finally {
            current.setName(oldName);
        }
    }
}
