/*
 * Registers text and hint bindings, each of which reads and writes a CharSequence property of
 * TextView through a CharSequenceConverter under the TEXT flag.
 */
package com.apptimize;

import android.widget.TextView;

public class TextBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("text", RuntimeFlags.TEXT, new CharSequenceConverter(),
                PropertyAccessor.of(TextView.class, CharSequence.class, "text")));
        registry.addBinding(ViewBinding.create("hint", RuntimeFlags.TEXT, new CharSequenceConverter(),
                PropertyAccessor.of(TextView.class, CharSequence.class, "hint")));
    }
}
