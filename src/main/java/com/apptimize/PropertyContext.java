/*
 * Turns a property name and value into a deferred write on one view. It finds the binding through
 * the registry and consults the map of kept originals.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Gives state derivation access to one view: its bindings and the original values kept for it.
 */
final class PropertyContext {
    private final ViewBindingRegistry registry;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    PropertyContext(ViewBindingRegistry registry, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    // a task that writes the value once; null when the view has no such property or the property is kept by a change
    BaseRunnable writer(String property, final Object value) {
        final ViewBinding<?, ?, ?> binding = registry.findBinding(view, property);
        if (binding == null || overrides.containsKey(binding)) {
            return null;
        }
        return new BaseRunnable() {
            @Override
            public void run() {
                // The write happens only when the task runs, using the view and value captured
                // when the task was made.
                binding.write(view, value);
            }
        };
    }
}
