/*
 * Static build settings holder with a private constructor so it is never instantiated; only
 * VERSION is constant.
 */
package com.apptimize;

final class BuildFlags {
    static final String VERSION = "1.0";
    static boolean debug;
    static boolean includeViewStrings;
    static boolean traceHooks;
    static boolean useStorageDir;
    static int packageInfoFailCountdown;

    private BuildFlags() {
    }
}
