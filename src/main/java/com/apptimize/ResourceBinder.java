/*
 * Registers a textSize binding with the ViewBindingRegistry. Its Converter passes numbers between
 * JSON and Float unchanged. Its PropertyAccessor reads a TextView's text size and divides it by
 * the display's scaledDensity.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Text size in scaled pixels (sp), converted with the app's display metrics.
 */
public class ResourceBinder {
    static final String logTag = ResourceBinder.class.getSimpleName();

    public static void register(ViewBindingRegistry registry, final Resources resources) {
        registry.addBinding(ViewBinding.create("textSize", "number", new Converter<Number, Float>() {
            @Override
            public Number toJson(Float value) {
                return value;
            }

            @Override
            public Float fromJson(Number json) {
                // Any JSON number, integer or fractional, is narrowed to float.
                return json.floatValue();
            }

            @Override
            public Class<Number> getJsonType() {
                return Number.class;
            }

            @Override
            public Class<Float> getValueType() {
                return Float.class;
            }
        }, new PropertyAccessor<TextView, Float>(TextView.class, float.class, "textSize") {
            @Override
            Float get(TextView view) {
                // getTextSize returns raw pixels, so dividing by scaledDensity gives sp: 42 px at
                // a scaledDensity of 2.625 reads as 16 sp.
                return view.getTextSize() / resources.getDisplayMetrics().scaledDensity;
            }
        }));
    }
}
