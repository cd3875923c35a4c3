/*
 * Holds one static int, flowFlag, in a class that cannot be instantiated.
 */
package com.apptimize;

final class LoopControl {
    static int flowFlag;

    private LoopControl() {
    }
}
