/*
 * A single process-wide static int; the class has no instances.
 */
package com.apptimize;

final class InstanceCounter {
    static int count;

    private InstanceCounter() {
    }
}
