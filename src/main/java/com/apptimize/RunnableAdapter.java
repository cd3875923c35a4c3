/*
 * Adapts a BaseRunnable to Runnable and logs any RuntimeException it throws, so the exception does
 * not reach the executor.
 */
package com.apptimize;

class RunnableAdapter implements Runnable {
    private final BaseRunnable task;

    RunnableAdapter(BaseRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log2.error(Apptimize.TAG, task.getClass().getName(), e);
        }
    }
}
