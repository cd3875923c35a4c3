/*
 * of() turns each change that has a path into a target sitting at step 0. derive() builds a
 * child's state by keeping only the targets whose current step matches the child's handle. A
 * target whose path ends at the child becomes a kept binding, or, through a writer from the view
 * context, a one-time modification or a triggered action. The version is copied unchanged from
 * parent to child.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The changes that reach one node of a tracked tree: changes still addressed to its descendants, the property values
 * to keep on its view, one-time writes and triggered actions. A child's state is derived from its parent's.
 * <p/>
 * A change is a JSON object: the path of its view (root handle first, see {@link FragmentHandle}), the property
 * (binding name), the value, and optionally a trigger (run as an action) or "once" (written once, not kept).
 */
final class NodeState {
    static final String PATH = "path";
    static final String PROPERTY = "property";
    static final String VALUE = "value";
    static final String TRIGGER = "trigger";
    static final String ONCE = "once";

    /**
     * Shared state with no version and no targets, so deriving from it always gives another empty
     * state.
     */
    private static final NodeState EMPTY = new NodeState(null);

    private final List<Target> pending = new ArrayList<>();
    private final List<PropertyBinding> entries = new ArrayList<>();
    private final List<Modification> modifications = new ArrayList<>();
    private final List<ActionEntry> actions = new ArrayList<>();
    private final Integer version;

    private NodeState(Integer version) {
        this.version = version;
    }

    static NodeState empty() {
        return EMPTY;
    }

    static NodeState of(List<JSONObject> changes, Integer version) {
        NodeState state = new NodeState(version);
        for (JSONObject change : changes) {
            JSONArray path = change.optJSONArray(PATH);
            // Changes with no path or an empty path are dropped here, because they can never match
            // any node.
            if (path != null && path.length() > 0) {
                state.pending.add(new Target(change, path, 0));
            }
        }
        return state;
    }

    boolean isEmpty() {
        return pending.isEmpty() && entries.isEmpty() && modifications.isEmpty() && actions.isEmpty();
    }

    // the state of the child described by the handle; without a context (no view) changes ending here are dropped
    NodeState derive(FragmentHandle handle, PropertyContext context) {
        NodeState next = new NodeState(version);
        for (Target target : pending) {
            // A target whose current step does not match this handle belongs to another branch and
            // is not passed to the child.
            if (!handle.matches(target.path.optJSONObject(target.at))) {
                continue;
            }
            // Example: a path of three handles matches at step 0, moves to step 1, then to step 2.
            // Only at step 2, the last one, does the change apply to the matching node.
            if (target.at + 1 < target.path.length()) {
                next.pending.add(new Target(target.change, target.path, target.at + 1));
                continue;
            }
            // Without a view context, plain bindings are dropped along with one-time writes and
            // actions.
            if (context == null) {
                continue;
            }
            String property = target.change.optString(PROPERTY);
            Object value = target.change.opt(VALUE);
            String trigger = target.change.optString(TRIGGER, null);
            if (trigger == null && !target.change.optBoolean(ONCE)) {
                next.entries.add(new PropertyBinding(property, value));
                continue;
            }
            BaseRunnable writer = context.writer(property, value);
            // With no writer, the change is discarded: it does not fall back to a kept binding.
            if (writer == null) {
                continue;
            }
            // When a change has both a trigger and once set, the trigger wins and the change
            // becomes an action.
            if (trigger != null) {
                next.actions.add(new ActionEntry(trigger, writer));
            } else {
                next.modifications.add(new Modification(writer));
            }
        }
        return next;
    }

    Collection<Modification> getModifications() {
        return Collections.unmodifiableList(modifications);
    }

    List<ActionEntry> getActions() {
        return Collections.unmodifiableList(actions);
    }

    Iterable<PropertyBinding> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    Integer getVersion() {
        return version;
    }

    private static final class Target {
        final JSONObject change;
        final JSONArray path;
        final int at;

        Target(JSONObject change, JSONArray path, int at) {
            this.change = change;
            this.path = path;
            this.at = at;
        }
    }
}
