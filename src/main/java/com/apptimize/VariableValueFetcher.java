/*
 * Reads the current value of an ApptimizeVar by running a VariableValueTask on the main thread and
 * blocking until it finishes.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VariableValueFetcher extends ApiCall {

    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    VariableValueFetcher(
            Object defaultValue,
            ApptimizeVar apptimizeVar,
            ApptimizeOptions options)
    {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object get() {
        // Seeded with defaultValue, which is returned unchanged whenever the task stores nothing.
        final AtomicReference<Object> result = new AtomicReference<>(defaultValue);
        MainThreadExecutor.runAndWait(new VariableValueTask(this, result));

        return result.get();
    }

}
