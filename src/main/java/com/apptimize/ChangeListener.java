/*
 * Three factories build a root for an activity's decor view, a fragment's view or an object's
 * view, each keyed by a FragmentHandle. The node tree is built lazily by the first refresh that
 * has a root view; later refreshes update it, onChange re-roots it, and runActions posts one task
 * per node to the scheduler.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Root of the tracked view tree of one activity, fragment or object: derives the root state from the current
 * {@link ViewFilter} and keeps a {@link ViewNode} tree under the root view.
 */
final class ChangeListener implements TrackingNode {
    private final BindingListener listener;
    private FragmentHandle handle;
    View rootView;
    private ViewFilter filter;
    private NodeState state = NodeState.empty();
    private ViewNode root;

    private ChangeListener(FragmentHandle handle, View rootView, ViewFilter filter, BindingListener listener) {
        this.handle = handle;
        this.rootView = rootView;
        this.filter = filter;
        this.listener = listener;
    }

    static ChangeListener forActivity(Activity activity, ViewFilter filter, BindingListener listener) {
        // The decor view covers the whole window, so the tree spans every view of the activity.
        return new ChangeListener(FragmentHandle.find(null, activity.getClass(), null), activity.getWindow().getDecorView(), filter, listener);
    }

    static ChangeListener forFragment(FragmentRef fragment, Activity activity, View view, ViewFilter filter, BindingListener listener) {
        // Without an activity, the handle gets no owner class.
        Class<?> owner = activity == null ? null : activity.getClass();
        return new ChangeListener(FragmentHandle.find(null, fragment.getFragment().getClass(), owner), view, filter, listener);
    }

    static ChangeListener forObject(Object object, View view, Integer index, ViewFilter filter, BindingListener listener) {
        return new ChangeListener(FragmentHandle.find(null, object.getClass(), null, index), view, filter, listener);
    }

    void refresh(ViewFilter filter) {
        this.filter = filter;
        // The state is recomputed even without a root view, so getState always reflects the newest
        // filter.
        state = filter.stateFor(handle);
        if (rootView == null) {
            return;
        }
        if (root == null) {
            // First build: the root node sits at index 0 under this object and is locked.
            root = listener.createNode(rootView, this, 0);
            root.lock();
        } else {
            // Later refreshes keep the existing tree and reapply the new state through it.
            root.reapply();
            root.refreshChildren();
        }
    }

    // re-roots the tree at a new handle and view
    void onChange(FragmentHandle handle, View view) {
        this.handle = handle;
        // Only a new view discards the tree: the old root propagates with force and an empty set,
        // then is dropped so refresh builds a fresh one; the same view keeps its tree under the
        // new handle.
        if (view != rootView && root != null) {
            root.propagate(true, new HashSet<TrackingNode>());
            root = null;
        }
        rootView = view;
        refresh(filter);
    }

    void runActions(boolean start) {
        if (root == null) {
            return;
        }
        // The set removes duplicates, so each node gets exactly one task even if collectNodes
        // reports it more than once.
        Set<TrackingNode> nodes = new HashSet<>();
        nodes.add(root);
        root.collectNodes(nodes);
        for (TrackingNode node : nodes) {
            // Every collected node is cast to ViewNode; a start run posts NodeEventTask, any other
            // run posts NodeHandleTask.
            listener.getScheduler().post(start ? new NodeEventTask(this, (ViewNode) node) : new NodeHandleTask(this, (ViewNode) node));
        }
    }

    @Override
    public NodeState getState() {
        return state;
    }

    @Override
    public List<FragmentHandle> getPathList() {
        // A fresh list on each call, holding only this root's handle, so callers may extend it.
        List<FragmentHandle> path = new ArrayList<>();
        path.add(handle);
        return path;
    }

    @Override
    public void propagate(boolean force, Set<TrackingNode> valid) {
        if (root != null) {
            root.propagate(force, valid);
        }
    }

    @Override
    public JSONObject toJson() {
        return root == null ? new JSONObject() : root.toJson();
    }
}
