package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MapMethodScheduler {
    private final LifecycleCallbacks owner;
    private final Map<String, Method> methods = new HashMap<>();

    MapMethodScheduler(LifecycleCallbacks owner) {
        this.owner = owner;
    }

    MapMethodScheduler register(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    RemoteLogger build(LoggerRegistry registry) {
        return new RemoteLogger(owner, methods, registry);
    }
}
