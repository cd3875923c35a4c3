/*
 * Registers a textColor binding that converts between int colors and JSON colors.
 */
package com.apptimize;

import android.graphics.Color;
import android.widget.TextView;

/**
 * Text color, as an RGBA JSON color.
 */
public class ColorBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("textColor", "color", new JsonColorConverter<Integer>() {
            @Override
            protected Integer fromRgb(int r, int g, int b) {
                // Color.rgb sets alpha to 255, so a written color is always opaque even though
                // reading reports alpha.
                return Color.rgb(r, g, b);
            }

            @Override
            protected int[] toRgb(Integer value) {
                // Example: 0x80FF0000 reads as {255, 0, 0, 128}, with alpha last.
                return new int[] { Color.red(value), Color.green(value), Color.blue(value), Color.alpha(value) };
            }

            @Override
            public Class<Integer> getValueType() {
                return Integer.class;
            }
        }, new PropertyAccessor<TextView, Integer>(TextView.class, int.class, "textColor") {
            @Override
            Integer get(TextView view) {
                // getCurrentTextColor gives the color for the view's current state, not the whole
                // color state list.
                return view.getCurrentTextColor();
            }
        }));
    }
}
