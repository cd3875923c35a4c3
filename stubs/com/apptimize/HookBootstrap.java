/*
 * Stand-in for the method-hooking engine. The real engine patches framework methods inside the Android runtime,
 * which cannot run on the JVM. This stand-in keeps the registered hooks and runs them when the project's code invokes
 * a hooked method through it (ReflectiveCall -> invokeWithHooks): it calls the method, then every hook of it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class HookBootstrap {
    static boolean hooksReady;
    static boolean interopOk;

    private static final Map<Method, List<MethodHook>> hooks = new ConcurrentHashMap<>();

    private HookBootstrap() {
    }

    static void verifyAndRelease() {
        interopOk = true;
    }

    static boolean isReady() {
        return hooksReady;
    }

    static boolean isEngineActive() {
        return hooksReady && interopOk;
    }

    static void stopEngine() {
    }

    static void addHook(Method method, MethodHook hook) {
        hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(hook);
    }

    // one hook of each kind per method: the hook of a later setup takes the place of an earlier setup's
    static void addHookIfMissing(Method method, MethodHook hook) {
        List<MethodHook> list = hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>());
        list.removeIf(existing -> existing.getClass() == hook.getClass());
        list.add(hook);
    }

    // backup: the original implementation when the caller has one (a Method), else the method itself is called
    static Object invokeWithHooks(Object thisObj, Method method, Object backup, Object[] args) {
        Method target = backup instanceof Method ? (Method) backup : method;
        Object result;
        try {
            result = target.invoke(thisObj, args);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        List<MethodHook> list = hooks.get(method);
        if (list != null) {
            for (MethodHook hook : list) {
                hook.invoke(method, thisObj, args);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
