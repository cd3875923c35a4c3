/*
 * Registers two image view bindings: the image alpha as an integer, and the image drawable through
 * its own converter. The converter turns a color drawable into its color int and a null drawable
 * into JSON null, and throws for any other drawable. On the way back a number becomes a color
 * drawable and a string is resolved as a URI through the asset queue.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.net.URI;

import org.json.JSONObject;

/**
 * Image view bindings. Drawables are described by their color; other drawables are unsupported. Written values are
 * a color or, for asset bindings, the URI of a cached image.
 */
public class ImageBinder {
    public static void register(ViewBindingRegistry registry) {
        registry.addBinding(ViewBinding.create("imageAlpha", RuntimeFlags.INTEGER, new IntegerNumberConverter(),
                PropertyAccessor.of(ImageView.class, int.class, "imageAlpha")));
        // The converter registered here has no asset queue or resources, so string values read
        // through this binding always give null.
        registry.addBinding(ViewBinding.create("imageDrawable", "drawable", new DrawableConverter(null, null),
                new PropertyAccessor<ImageView, Drawable>(ImageView.class, Drawable.class, "imageDrawable") {
                    @Override
                    Drawable get(ImageView view) {
                        return view.getDrawable();
                    }
                }));
    }

    static class DrawableConverter implements Converter<Object, Drawable> {
        private final EventBatchQueue assets;
        private final Resources resources;

        DrawableConverter(EventBatchQueue assets, Resources resources) {
            this.assets = assets;
            this.resources = resources;
        }

        @Override
        public Object toJson(Drawable value) throws UnsupportedDrawableException {
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof ColorDrawable) {
                return ((ColorDrawable) value).getColor();
            }
            throw new UnsupportedDrawableException(value);
        }

        @Override
        public Drawable fromJson(Object json) {
            // Any number is taken as a color int through intValue, so a long outside the int range
            // is truncated.
            if (json instanceof Number) {
                return new ColorDrawable(((Number) json).intValue());
            }
            // URI.create throws IllegalArgumentException for a malformed string.
            if (json instanceof String && assets != null) {
                return assets.drawableFor(URI.create((String) json), resources);
            }
            // Anything else, including JSON null, gives a null drawable.
            return null;
        }

        /**
         * The JSON side is Object because values may be numbers, strings or null.
         */
        @Override
        public Class<Object> getJsonType() {
            return Object.class;
        }

        @Override
        public Class<Drawable> getValueType() {
            return Drawable.class;
        }
    }
}
