/*
 * Returns wall-clock milliseconds through an instance method, so callers read the time through an
 * object rather than the static call.
 */
package com.apptimize;

class ApptimizeClock {
    long now() {
        return System.currentTimeMillis();
    }
}
