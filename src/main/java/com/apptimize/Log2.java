/*
 * Wraps android.util.Log. It drops messages below a shared minimum priority, appends any
 * throwable's stack trace to the message, and swallows runtime failures from Log itself. The
 * minimum is volatile, so a level change is seen at once by every logging thread.
 */
package com.apptimize;

import android.util.Log;

final class Log2 {
    static boolean flag;
    static boolean breakLoops;
    private static volatile int minPriority = Log.VERBOSE;

    private Log2() {
    }

    static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    static void debug(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    static void info(String tag, String msg, Throwable t) {
        write(Log.INFO, tag, msg, t);
    }

    static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void setLevel(ApptimizeOptions.LogLevel level) {
        // The mapped index is offset from VERBOSE (2): an index of 1 gives 2, so everything
        // passes, and each step higher drops one more level, for example 2 gives DEBUG and hides
        // verbose output.
        minPriority = Log.VERBOSE + LogLevelMapping.logLevelIndexes[level.ordinal()] - 1;
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        if (priority < minPriority) {
            return;
        }
        if (t != null) {
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        try {
            // A null tag is replaced and a null message becomes the text "null", so neither
            // reaches Log.println as null.
            Log.println(priority, tag == null ? "" : tag, String.valueOf(msg));
        } catch (RuntimeException e) {
            // Logging must never break the caller.
        }
    }
}
