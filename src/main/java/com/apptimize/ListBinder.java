/*
 * Registers one integer binding for ListView's dividerHeight, converting from a number through
 * IntegerNumberConverter.
 */
package com.apptimize;

import android.widget.ListView;

public class ListBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("dividerHeight", RuntimeFlags.INTEGER, new IntegerNumberConverter(),
                PropertyAccessor.of(ListView.class, int.class, "dividerHeight")));
    }
}
