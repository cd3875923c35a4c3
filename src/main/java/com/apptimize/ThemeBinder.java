/*
 * Marks background as an asset-backed property and registers a drawable binding for View's
 * background, with a converter that resolves values through the asset queue and the resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The background of any view: a color, or an image from the asset cache.
 */
public class ThemeBinder {
    public static void register(ViewBindingRegistry registry, Resources resources, EventBatchQueue assets) {
        EventBatchQueue.addAssetBinding("background");
        registry.addBinding(ViewBinding.create("background", "drawable", new ImageBinder.DrawableConverter(assets, resources),
                PropertyAccessor.of(View.class, Drawable.class, "background")));
    }
}
