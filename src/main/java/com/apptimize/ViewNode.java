/*
 * Extends the node contract with view-side operations: refreshing, locking and reapplying values,
 * rebuilding children, registering hooks, and running start and end actions.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A tracked node bound to one view.
 */
interface ViewNode extends TrackingNode {
    void refresh();

    void updateArgs(TrackingNode builder, Integer index);

    void lock();

    void reapply();

    void refreshChildren();

    void collectNodes(Set<TrackingNode> valid);

    void registerHook(ViewBinding<?, ?, ?> key, Method setterMethod);

    void runStartActions();

    void runEndActions();
}
