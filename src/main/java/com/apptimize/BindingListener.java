/*
 * Built once per tracking setup, it wires an action queue to the scheduler, creates the dialog
 * hooks and constructs the adapter-view and view-group trackers with itself as argument. Node
 * creation goes through the finder, which maps each view to its node, so a view met again reuses
 * its node.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

/**
 * Environment of the tracked view trees: creates and finds the node of each view, decides which views are tracked,
 * supplies the registry, scheduler and action queue, and owns the method hooks.
 */
final class BindingListener {
    static boolean breakFlag;
    static boolean debugEnabled;
    static boolean enabled;
    static boolean legacyHooks;

    private final ViewBindingRegistry registry;
    private final ActivityScheduler scheduler;
    final TrackerFinder finder;
    private final ActionQueue actionQueue;
    private final DialogTracker hooks;

    BindingListener(ClassLoader classLoader, ViewBindingRegistry registry, ActivityScheduler scheduler, TrackerFinder finder, AppContext appContext) {
        this.registry = registry;
        this.scheduler = scheduler;
        this.finder = finder;
        this.actionQueue = new ActionQueue(scheduler);
        this.hooks = new DialogTracker();
        new AdapterViewTracker(this);
        new ViewGroupHooks(this);
    }

    ViewBindingRegistry getBindingRegistry() {
        return registry;
    }

    ActivityScheduler getScheduler() {
        return scheduler;
    }

    ActionQueue getActionQueue() {
        return actionQueue;
    }

    DialogTracker getHooks() {
        return hooks;
    }

    // roots of other trees belong to their own tree; view stubs are placeholders
    boolean isTracked(View view) {
        // Example: a ViewStub, or a view the finder reports as a root, yields false and gets no
        // node in this tree.
        return !(view instanceof ViewStub) && !finder.isRoot(view);
    }

    // the node of a view is kept while the view lives; an existing one moves to the new parent
    ViewNode createNode(View view, TrackingNode parent, int index) {
        // A reused node is re-parented under the new parent and index and only has its children
        // refreshed, not a full refresh.
        ViewNode node = finder.find(view);
        if (node != null) {
            node.updateArgs(parent, index);
            node.refreshChildren();
            return node;
        }
        // AdapterView subclasses get the adapter-specific node; every other view gets the generic
        // tracking node.
        node = view instanceof AdapterView ? new AdapterViewNode(view, parent, index, this) : new ViewTrackingNode(view, parent, index, this);
        // Stored before refresh, so a finder lookup of this view made while the node refreshes
        // already finds it instead of creating a second node.
        finder.put(view, node);
        node.refresh();
        return node;
    }
}
