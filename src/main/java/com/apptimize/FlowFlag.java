/*
 * A single process-wide static int; the class has no instances.
 */
package com.apptimize;

final class FlowFlag {
    static int value;

    private FlowFlag() {
    }
}
