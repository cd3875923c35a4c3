/*
 * Base for callbacks that receive a hooked method together with its target and arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Called by {@link HookBootstrap} after a hooked method ran on the target.
 */
abstract class MethodHook {
    public abstract void invoke(Method method, Object target, Object[] args);
}
