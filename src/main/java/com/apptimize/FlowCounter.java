/*
 * A single process-wide static int; the class has no instances.
 */
package com.apptimize;

final class FlowCounter {
    static int count;

    private FlowCounter() {
    }
}
