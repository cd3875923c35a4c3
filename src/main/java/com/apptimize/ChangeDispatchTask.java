/*
 * Captures the old result, new result and change kind when created, and replays them to every
 * listener of the manager at run time, in list order.
 */
package com.apptimize;

/**
 * Tells the result listeners of a manager that its FetchResult changed.
 */
class ChangeDispatchTask extends BaseRunnable {
    private final ConfigStateManager manager;
    private final FetchResult oldResult;
    private final FetchResult newResult;
    private final ChangeKind kind;

    ChangeDispatchTask(ConfigStateManager manager, FetchResult oldResult, FetchResult newResult, ChangeKind kind) {
        this.manager = manager;
        this.oldResult = oldResult;
        this.newResult = newResult;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Reads manager.listeners when run, so listeners added after the task was built but before
        // it runs are also told.
        for (ResultListener listener : manager.listeners) {
            listener.onChanged(oldResult, newResult, kind);
        }
    }
}
