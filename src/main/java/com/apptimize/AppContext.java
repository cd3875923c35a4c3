/*
 * Holds the per-setup state shared across the library: the app key, device id, environment,
 * parameters, and flags that can change after construction. getConfig, getSettings, getPlatform,
 * getState, getScheduler and getStorageRunner all return this same object, so callers asking for
 * those roles share one instance. Fields that change are volatile, and the lazily built timers and
 * network monitor are created under the object lock, so at most one of each exists.
 */
package com.apptimize;

import android.content.Context;

import java.util.Random;

class AppContext {
    private final Context context;
    private final String appKey;
    private final String deviceId;
    private final Environment environment;
    private final SdkParametersManager parameters;
    private final LoggerRegistry worker;
    private final ErrorResponse errorResponse = new ErrorResponse();
    /**
     * Drawn once per instance from 0 up to Integer.MAX_VALUE minus one, so it is never negative.
     */
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final NetworkStatus networkStatus;
    private TimerProvider timers;
    private NetworkMonitor networkMonitor;
    private volatile String customerUserId;
    private volatile boolean enabled = true;
    private volatile boolean ready;
    private volatile ApptimizeManager manager;

    AppContext(Context context, String appKey, String deviceId, Environment environment, SdkParametersManager parameters, LoggerRegistry worker) {
        this.context = context;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.environment = environment;
        this.parameters = parameters;
        this.worker = worker;
        this.networkStatus = new NetworkStatus(context);
    }

    Environment getEnvironment() {
        return environment;
    }

    AppContext getConfig() {
        return this;
    }

    AppContext getSettings() {
        return this;
    }

    AppContext getPlatform() {
        return this;
    }

    AppContext getState() {
        return this;
    }

    AppContext getScheduler() {
        return this;
    }

    AppContext getStorageRunner() {
        return this;
    }

    LoggerRegistry getWorker() {
        return worker;
    }

    ErrorResponse getErrorReporter() {
        return errorResponse;
    }

    NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    IdentityProvider getIdentityProvider() {
        // Built anew on each call, so it reflects the customer user id at the time of the call.
        return new IdentityProvider(deviceId, customerUserId);
    }

    synchronized TimerProvider getTimers() {
        if (timers == null) {
            timers = new TimerProvider();
        }
        return timers;
    }

    synchronized NetworkMonitor getNetworkMonitor() {
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(context);
        }
        return networkMonitor;
    }

    ApptimizeManager getManager() {
        return manager;
    }

    void setManager(ApptimizeManager manager) {
        this.manager = manager;
    }

    void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    String getDeviceId() {
        return deviceId;
    }

    String getAppKey() {
        return appKey;
    }

    int getSessionId() {
        return sessionId;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isStorageEnabled() {
        // Storage needs both this instance enabled and storage enabled in the parameters; usage
        // tracking depends on the parameters only.
        return enabled && parameters.isStorageEnabled();
    }

    boolean isUsageTrackingEnabled() {
        return parameters.isUsageTrackingEnabled();
    }

    boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    ScheduledTask createTask(Runnable task) {
        return new ScheduledTask(task);
    }

    void run(Runnable storageTask) {
        // Runs the storage task on the caller's thread.
        storageTask.run();
    }

    void execute(ExecutorType type, Runnable task) {
        // Listener work goes to the main thread; every other executor type goes to the shared
        // background executor.
        if (type == ExecutorType.LISTENERS) {
            MainThreadExecutor.post(task);
        } else {
            Executors.backgroundExecutor.submit(task);
        }
    }
}
