/*
 * Common base of the SDK's tasks; counter and flags are static, so all subclasses share one copy.
 */
package com.apptimize;

abstract class BaseRunnable implements Runnable {
    static int counter;

    static int flags;

    @Override
    public abstract void run();
}
