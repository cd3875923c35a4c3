/*
 * Holds one process-wide static counter; the class is never instantiated.
 */
package com.apptimize;

final class DebugCounter {
    static int count;

    private DebugCounter() {
    }
}
