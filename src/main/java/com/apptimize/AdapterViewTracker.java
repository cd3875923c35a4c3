/*
 * Takes the scheduler and the node finder from the binding listener and, when the hook engine is
 * active, installs a handler on AdapterView.setAdapter. bind then decides, for each view, whether
 * its node follows the adapter or is cleaned up.
 */
package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Hooks AdapterView.setAdapter so that the node of an adapter view follows its adapter.
 */
final class AdapterViewTracker {
    static final String TAG = AdapterViewTracker.class.getSimpleName();

    final ActivityScheduler scheduler;
    final TrackerFinder viewNodes;

    AdapterViewTracker(BindingListener listener) {
        scheduler = listener.getScheduler();
        viewNodes = listener.finder;
        // With the engine inactive, no hook is added and stopEngine is not called either, because
        // the try block is never entered.
        if (!HookBootstrap.isEngineActive()) {
            return;
        }
        try {
            HookBootstrap.addHookIfMissing(AdapterView.class.getMethod("setAdapter", Adapter.class), new AdapterClickHandler(this));
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, e.toString(), e);
        } finally {
            // Runs after a successful install and after a failed method lookup, so the engine is
            // stopped either way.
            HookBootstrap.stopEngine();
        }
    }

    // a view without an adapter drops its node's binding
    void bind(AdapterView view, AdapterViewNode node) {
        // With no adapter, cleanup is posted to the main thread instead of watching.
        if (view.getAdapter() == null) {
            scheduler.post(new AdapterViewCleanupTask(this, node));
        } else {
            node.watch(view.getAdapter());
        }
    }
}
