/*
 * Registers two integer View bindings, minimumHeight and minimumWidth; each converts a number
 * through IntegerNumberConverter and reaches the View property of the same name.
 */
package com.apptimize;

import android.view.View;

public class LayoutBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("minimumHeight", RuntimeFlags.INTEGER, new IntegerNumberConverter(),
                PropertyAccessor.of(View.class, int.class, "minimumHeight")));
        registry.addBinding(ViewBinding.create("minimumWidth", RuntimeFlags.INTEGER, new IntegerNumberConverter(),
                PropertyAccessor.of(View.class, int.class, "minimumWidth")));
    }
}
