package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MethodScheduler {
    private final LifecycleCallbacks owner;
    private final Map<String, Method> methods = new HashMap<>();

    MethodScheduler(LifecycleCallbacks owner) {
        this.owner = owner;
    }

    MethodScheduler register(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    RemoteInvoker build(LoggerRegistry registry) {
        return new RemoteInvoker(owner, methods, registry);
    }
}
