/*
 * Subclasses decide where the buffered output goes; breakFlag is one static field shared by all of
 * them.
 */
package com.apptimize;

/**
 * Output that is buffered in memory and written out on {@link #flush()}.
 */
abstract class BufferedStream {
    static int breakFlag;

    abstract void flush();
}
