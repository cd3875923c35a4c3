/*
 * Holds one process-wide static debug switch; the class is never instantiated.
 */
package com.apptimize;

final class DebugConfig {
    static boolean debugEnabled;

    private DebugConfig() {
    }
}
