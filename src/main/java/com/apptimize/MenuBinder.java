/*
 * Adds a text binding for Toolbar's title and a drawable binding for its navigation icon. The icon
 * name is first registered as an asset binding with EventBatchQueue, and its converter draws on
 * the given asset queue and its resources.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.Toolbar;

/**
 * Toolbar (action bar) bindings: title and navigation icon, the icon from the asset cache.
 */
public class MenuBinder {
    public static void register(ViewBindingRegistry registry, EventBatchQueue assets) {
        registry.addBinding(ViewBinding.create("title", RuntimeFlags.TEXT, new CharSequenceConverter(),
                PropertyAccessor.of(Toolbar.class, CharSequence.class, "title")));
        EventBatchQueue.addAssetBinding("navigationIcon");
        registry.addBinding(ViewBinding.create("navigationIcon", "drawable", new ImageBinder.DrawableConverter(assets, assets.getResources()),
                PropertyAccessor.of(Toolbar.class, Drawable.class, "navigationIcon")));
    }
}
