/*
 * Holds one process-wide static counter; the class is never instantiated.
 */
package com.apptimize;

final class DiffFlags {
    static int counter;

    private DiffFlags() {
    }
}
