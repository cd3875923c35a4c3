/*
 * Registers a boolean binding for a View's verticalScrollBarEnabled property, with the JSON value
 * passed through unchanged as a Boolean.
 */
package com.apptimize;

import android.view.View;

public class ScrollBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("verticalScrollBarEnabled", "boolean", ViewBinding.identity(Boolean.class),
                PropertyAccessor.of(View.class, boolean.class, "verticalScrollBarEnabled")));
    }
}
