/*
 * Routes a named call to a method on its owner. On the worker side of the LoggerRegistry, the
 * method runs at once through reflection. Elsewhere, the call is sent synchronously through the
 * registry's MessageHandler, tagged with the owner's class name and the key. Each instance
 * registers itself with the registry while it is constructed.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

class RemoteInvoker {
    private final LifecycleCallbacks owner;
    private final String name;
    private final Map<String, Method> methods;
    private final LoggerRegistry registry;

    RemoteInvoker(LifecycleCallbacks owner, Map<String, Method> methods, LoggerRegistry registry) {
        this.owner = owner;
        this.name = owner.getClass().getName();
        this.methods = methods;
        this.registry = registry;
        registry.register(this);
    }

    String getName() {
        return name;
    }

    void invoke(String key, Object... args) {
        if (registry.isOnWorker()) {
            apply(key, args);
            return;
        }
        MessageHandler client = registry.getClient();
        // With no client the call is dropped without error.
        if (client != null) {
            client.sendSync(name, key, args);
        }
    }

    void apply(String key, Object[] args) {
        // An unknown key gives a null method, which RemoteLogger.call ignores.
        RemoteLogger.call(owner, methods.get(key), args);
    }
}
