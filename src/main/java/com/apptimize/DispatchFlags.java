/*
 * Holds one process-wide static boolean switch; the class is never instantiated.
 */
package com.apptimize;

final class DispatchFlags {
    static boolean enabled;

    private DispatchFlags() {
    }
}
