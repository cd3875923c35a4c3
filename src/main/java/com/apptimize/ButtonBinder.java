/*
 * Registers a boolean binding named checked for CompoundButton views, passing values through
 * unchanged via the identity converter.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class ButtonBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("checked", "boolean", ViewBinding.identity(Boolean.class),
                PropertyAccessor.of(CompoundButton.class, boolean.class, "checked")));
    }
}
