/*
 * Collects key-to-method mappings for one owner and builds a RemoteInvoker from them; a key
 * registered twice keeps the later method. The invoker is given this builder's own map, so later
 * register calls change invokers already built.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class RemoteInvokerBuilder {
    private final LifecycleCallbacks owner;
    private final Map<String, Method> methods = new HashMap<>();

    RemoteInvokerBuilder(LifecycleCallbacks owner) {
        this.owner = owner;
    }

    RemoteInvokerBuilder register(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    RemoteInvoker build(LoggerRegistry registry) {
        return new RemoteInvoker(owner, methods, registry);
    }
}
