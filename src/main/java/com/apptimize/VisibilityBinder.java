/*
 * Registers the View visibility property as an integer binding with an integer number converter.
 */
package com.apptimize;

import android.view.View;

public class VisibilityBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("visibility", RuntimeFlags.INTEGER, new IntegerNumberConverter(),
                PropertyAccessor.of(View.class, int.class, "visibility")));
    }
}
