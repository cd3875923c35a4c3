/*
 * Registers two AutoCompleteTextView bindings with a ViewBindingRegistry: one pairs a CharSequence
 * property with CharSequenceConverter under RuntimeFlags.TEXT, and the other pairs an int property
 * with IntegerNumberConverter under RuntimeFlags.INTEGER. Every binding key and property name
 * comes from decode.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteBinder {
    /**
     * Decoded once while the class initializes, so both constants are ready before register runs.
     */
    private static final String appCodeLink = decode("");

    private static final String appCodeObject = decode("");

    public static void register(ViewBindingRegistry viewBindingRegistry) {
        viewBindingRegistry.addBinding(
            ViewBinding.create(
                appCodeLink,
                RuntimeFlags.TEXT,
                new CharSequenceConverter(),
                PropertyAccessor.of(AutoCompleteTextView.class, CharSequence.class, appCodeObject)
            )
        );

        // This key and property name are decoded again on every register call rather than cached
        // in fields.
        viewBindingRegistry.addBinding(
            ViewBinding.create(
                decode(""),
                RuntimeFlags.INTEGER,
                new IntegerNumberConverter(),
                new PropertyAccessor(AutoCompleteTextView.class, int.class, decode(""))
            )
        );
    }

    /**
     * Reverses the XOR masking applied to the string constants of this class.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The character's position picks the mask in a cycle of five; for example, index 7
            // gives 7 % 5 = 2, so the mask is 86.
            switch (i % 5) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 8;
                    break;
            }
            // XOR with the same mask twice gives back the starting character, so this one step
            // both masks and unmasks.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
