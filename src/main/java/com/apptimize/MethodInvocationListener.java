/*
 * Reacts to a hooked setter call by looking up the tracked node of the target view and registering
 * the binding and method on that node. The call is ignored when the target is not a view or when
 * the view has no node.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a binding's setter: the node of the view keeps the app's new value as the original and re-applies its state.
 */
final class MethodInvocationListener extends MethodHook {
    private final BindingListener listener;
    private final ViewBinding<?, ?, ?> binding;

    MethodInvocationListener(BindingListener listener, ViewBinding<?, ?, ?> binding, Method method) {
        this.listener = listener;
        this.binding = binding;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        ViewNode node = target instanceof View ? listener.finder.find((View) target) : null;
        if (node != null) {
            node.registerHook(binding, method);
        }
    }
}
