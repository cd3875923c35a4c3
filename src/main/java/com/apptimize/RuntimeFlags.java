/*
 * A static holder of mutable flag values and two type-name constants; the class cannot be
 * instantiated.
 */
package com.apptimize;

final class RuntimeFlags {
    static int level;
    static int mode;
    static int value;
    static boolean flag;
    static final String TEXT = "text";
    static final String INTEGER = "integer";

    private RuntimeFlags() {
    }
}
