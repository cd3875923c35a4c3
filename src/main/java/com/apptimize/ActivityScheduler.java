/*
 * Every task goes through a Handler on the main looper and is wrapped in ThreadGuardTask, so
 * runningThread is set while it runs. The current activity is held through a weak reference so a
 * closed activity can be collected. attach replaces that activity and posts a check; detach clears
 * it only when it is the same activity. post, execute, enqueue and scheduleOnView differ only in
 * whether a task runs now, later on the handler, or later on the view's own queue.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs the visual work on the Android main thread and keeps the activity currently attached. While one of its tasks
 * runs, runningThread is that thread.
 */
final class ActivityScheduler {
    static final String executorTag = ActivityScheduler.class.getSimpleName();

    volatile Thread runningThread;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so getActivity returns null and schedule drops tasks until attach is called.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    void post(BaseRunnable task) {
        handler.post(new ThreadGuardTask(this, task));
    }

    // runs inline inside a task of this scheduler, else posts
    void execute(BaseRunnable task) {
        // When called from inside a scheduler task on the same thread, the nested task finishes
        // before its caller continues.
        if (runningThread == Thread.currentThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    // runs at once on the main thread, else moves there first
    void enqueue(BaseRunnable task) {
        if (AppUtils.isMainThread()) {
            // Still wrapped, so runningThread is set while the task runs inline.
            new ThreadGuardTask(this, task).run();
        } else {
            handler.post(new SchedulerEnqueueTask(this, task));
        }
    }

    void schedule(ActivityTask task) {
        // Captures the activity at this moment; a task scheduled while no activity is attached is
        // dropped.
        Activity current = activity.get();
        if (current != null) {
            post(new ActivityTaskRunnable(this, task, current));
        }
    }

    void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
        post(new ExpectedActivityCheckTask(this, activity));
    }

    void detach(Activity activity) {
        // Only the attached activity can clear itself, so a late detach from an old activity after
        // a new attach does nothing.
        if (this.activity.get() == activity) {
            this.activity = new WeakReference<>(null);
        }
    }

    Activity getActivity() {
        return activity.get();
    }

    void checkExpectedActivity(Activity expected) {
        if (activity.get() != expected) {
            Log2.debug(executorTag, "activity changed before its work ran: " + expected);
        }
    }

    void checkActivity(Activity activity) {
        if (activity != this.activity.get()) {
            Log2.warn(executorTag, "not the attached activity: " + activity);
        }
    }

    void checkThread() {
        if (!AppUtils.isMainThread()) {
            throw new IllegalStateException(executorTag + ": views are only touched on the main thread");
        }
    }

    void beforeRead() {
        checkThread();
    }

    void beforeWrite() {
        checkThread();
    }

    void clear() {
        // Passing null removes every pending callback and message on this handler, including tasks
        // that have not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    // a view that is not attached yet runs the task once it is
    void scheduleOnView(View view, BaseRunnable task) {
        // An attached view's task goes to the handler; otherwise View.post holds the task until
        // the view attaches.
        if (view.isAttachedToWindow()) {
            post(task);
        } else {
            view.post(new ThreadGuardTask(this, task));
        }
    }

    void scheduleWrite(View view, BaseRunnable task) {
        scheduleOnView(view, task);
    }

    void scheduleRead(BaseRunnable task) {
        post(task);
    }
}
