/*
 * A single process-wide static int; the class has no instances.
 */
package com.apptimize;

final class FlowGuard {
    static int counter;

    private FlowGuard() {
    }
}
