/*
 * Runnable that runs whatever runnable its holder has at the moment run is called.
 */
package com.apptimize;

class RunnableDelegateTask extends BaseRunnable {

    final RunnableHolder holder;

    RunnableDelegateTask(RunnableHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.runnable.run();
    }
}
