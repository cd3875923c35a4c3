/*
 * Contract that every tracked node meets: it exposes its state, its path from the root and a JSON
 * form, and it can push or restore property values.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node of a tracked view tree.
 */
interface TrackingNode {
    NodeState getState();

    // a new mutable list: the path of this node, root first
    List<FragmentHandle> getPathList();

    // nodes not in valid write their original property values back
    void propagate(boolean force, Set<TrackingNode> valid);

    JSONObject toJson();
}
