/*
 * Static helper that returns a thread's id boxed as a Long.
 */
package com.apptimize;

final class ThreadIds {
    private ThreadIds() {
    }

    static Long idOf(Thread thread) {
        return thread.getId();
    }
}
