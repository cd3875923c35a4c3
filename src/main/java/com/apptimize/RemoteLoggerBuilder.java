/*
 * Collects key-to-method mappings for one owner and builds a RemoteLogger from them; a key
 * registered twice keeps the later method. The logger is given this builder's own map, so later
 * register calls change loggers already built.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class RemoteLoggerBuilder {
    private final LifecycleCallbacks owner;
    private final Map<String, Method> methods = new HashMap<>();

    RemoteLoggerBuilder(LifecycleCallbacks owner) {
        this.owner = owner;
    }

    RemoteLoggerBuilder register(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    RemoteLogger build(LoggerRegistry registry) {
        return new RemoteLogger(owner, methods, registry);
    }
}
