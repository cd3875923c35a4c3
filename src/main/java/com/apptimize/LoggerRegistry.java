/*
 * Name-indexed lookup of RemoteLogger and RemoteInvoker objects for one process, plus the
 * MessageHandler and ProcessCoordinator it is wired to. ownsState is fixed at construction and
 * tells whether this process owns the shared state. The two maps are guarded by the registry's
 * monitor, while the two links are volatile.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class LoggerRegistry {
    private final boolean ownsState;
    private final Map<String, RemoteLogger> loggers = new HashMap<>();
    private final Map<String, RemoteInvoker> reporters = new HashMap<>();
    private volatile MessageHandler client;
    private volatile ProcessCoordinator coordinator;

    LoggerRegistry(boolean ownsState) {
        this.ownsState = ownsState;
    }

    void attach(MessageHandler client) {
        this.client = client;
    }

    void setCoordinator(ProcessCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    MessageHandler getClient() {
        return client;
    }

    ProcessCoordinator getCoordinator() {
        return coordinator;
    }

    boolean isActive() {
        // The registry is active once a MessageHandler has attached, which MessageHandler's
        // constructor does.
        return client != null;
    }

    boolean isOnWorker() {
        return ownsState;
    }

    // A debug-build check: only the process that owns the state saves and publishes it.
    void assertOnWorker() {
        if (BuildFlags.debug && !ownsState) {
            throw new IllegalStateException();
        }
    }

    synchronized RemoteLogger getLogger(String name) {
        return loggers.get(name);
    }

    synchronized RemoteInvoker getReporter(String name) {
        return reporters.get(name);
    }

    synchronized void register(RemoteLogger logger) {
        // Registering a second object under the same name replaces the first.
        loggers.put(logger.getName(), logger);
    }

    synchronized void register(RemoteInvoker reporter) {
        reporters.put(reporter.getName(), reporter);
    }
}
