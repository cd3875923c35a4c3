/*
 * Writes one debug line for each binding, with the setter method found for it.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class HookTracer {
    static final String TAG = HookTracer.class.getSimpleName();

    private HookTracer() {
    }

    static void record(ViewBinding<?, ?, ?> key, Method setter) {
        Log2.debug(TAG, key + " <- " + setter);
    }
}
