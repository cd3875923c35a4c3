package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Hook on the child removal methods of ViewGroup: the group's node rebuilds its children, so removed children write
 * their original values back and new ones get nodes.
 */
final class ViewRemovalHook extends MethodHook {
    private final ViewGroupHooks owner;

    ViewRemovalHook(ViewGroupHooks owner, ConstructorAccessMarker marker) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // Only view groups that already have a node are handled; other targets and untracked
        // groups are ignored.
        ViewNode node = target instanceof ViewGroup ? owner.owner.finder.find((View) target) : null;
        if (node != null) {
            // The rebuild is posted to the scheduler as a NodeDispatchTask instead of running
            // inside the hooked call.
            owner.scheduler.post(new NodeDispatchTask(this, node));
        }
    }
}
