/*
 * Holds one static int, flowFlag, in a class that cannot be instantiated.
 */
package com.apptimize;

final class IterationControl {
    static int flowFlag;

    private IterationControl() {
    }
}
