package com.apptimize;

class RunnableDelegateTask extends BaseRunnable {

    final RunnableHolder holder;

    RunnableDelegateTask(RunnableHolder h) {
        holder = h;
    }

    @Override
    public void run() {
        holder.runnable.run();
    }
}
