/*
 * Static helpers describing a variable: the simple name of its value class, such as String, and
 * its current value, falling back to its default.
 */
package com.apptimize;

final class VariableInfo {
    private VariableInfo() {
    }

    static String typeOf(ApptimizeVar var) {
        return var.getValueClass().getSimpleName();
    }

    static Object valueOf(ApptimizeVar var) {
        return ApptimizeVar.currentValue(var.getName(), var.getValueClass(), var.getDefaultValue());
    }
}
