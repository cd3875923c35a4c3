/*
 * Sends calls on an owning LifecycleCallbacks object to other parties through the LoggerRegistry.
 * record sends a named call with its checksum and arguments through the MessageHandler, and
 * publish broadcasts a checksum through the ProcessCoordinator when the registry is active.
 * uniqueValue replays a received call on the owner through reflection. The replaying flag is set
 * only while uniqueValue runs and stops record from sending the replayed call back out. reload and
 * uniqueValue both return the owner's sequence number after acting.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

class RemoteLogger {
    static final String TAG = RemoteLogger.class.getSimpleName();

    private final LifecycleCallbacks owner;
    private final String name;
    private final Map<String, Method> methods;
    private final LoggerRegistry registry;
    /**
     * Volatile so that record, on any thread, sees the flag that uniqueValue sets.
     */
    private volatile boolean replaying;

    RemoteLogger(LifecycleCallbacks owner, Map<String, Method> methods, LoggerRegistry registry) {
        this.owner = owner;
        this.name = owner.getClass().getName();
        this.methods = methods;
        this.registry = registry;
        registry.register(this);
    }

    String getName() {
        return name;
    }

    boolean isActive() {
        return registry.isActive();
    }

    void record(String key, long checksum, Object... args) {
        MessageHandler client = registry.getClient();
        if (client == null || replaying) {
            return;
        }
        client.sendEvent(name, key, checksum, args);
    }

    void publish(long checksum) {
        ProcessCoordinator coordinator = registry.getCoordinator();
        if (!isActive() || coordinator == null) {
            return;
        }
        coordinator.broadcastUpdate(name, checksum);
    }

    /**
     * Synchronized so that two replays cannot overlap, where the first finishing would clear the
     * flag while the second still runs.
     */
    synchronized long uniqueValue(String key, Object[] args) {
        replaying = true;
        try {
            call(owner, methods.get(key), args);
        } finally {
            replaying = false;
        }
        return owner.getSequenceNumber();
    }

    RemoteLogger getStore() {
        return this;
    }

    void save() {
        owner.pause();
    }

    long reload() {
        owner.start();
        return owner.getSequenceNumber();
    }

    static void call(Object owner, Method method, Object[] args) {
        if (method == null) {
            return;
        }
        try {
            // setAccessible lets non-public handler methods be called; an exception thrown by the
            // target is logged with its cause instead of being rethrown.
            method.setAccessible(true);
            method.invoke(owner, args);
        } catch (IllegalAccessException e) {
            Log2.error(TAG, method.getName(), e);
        } catch (InvocationTargetException e) {
            Log2.error(TAG, method.getName(), e.getCause());
        }
    }
}
