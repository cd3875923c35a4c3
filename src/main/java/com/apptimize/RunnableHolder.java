/*
 * Holds one Runnable, fixed at construction.
 */
package com.apptimize;

class RunnableHolder {
    final Runnable runnable;

    RunnableHolder(Runnable runnable) {
        this.runnable = runnable;
    }
}
