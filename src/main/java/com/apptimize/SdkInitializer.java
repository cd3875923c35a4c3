/*
 * Builds the SDK's object graph in steps that each read fields set by earlier steps, so they must
 * run in this order: threads and process ownership, storage, network, listeners and cross-process
 * messaging, metadata, experiments, events, visuals, developer mode, then finishSetUp. Calling a
 * step early meets null fields set by a later one. stop checks every part for null and works after
 * a partial setup. setCustomerUserId needs appContext from setUpThreads.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

class SdkInitializer {
    static final String TAG = SdkInitializer.class.getSimpleName();
    static int counter;
    /**
     * When set before setUpStorage, this replaces the EventDatabase instance as storage.
     */
    static SnapshotProvider storageOverride;

    final String appKey;
    final Context context;
    final Properties properties;
    final ApptimizeOptions options;
    final ApiClient apiClient;
    final String guid;
    final SdkParametersManager parameters;
    final DeveloperModeChecker developerModeChecker;

    /**
     * True in the application's main process, or whenever the process name is unknown. It decides
     * whether this process builds the message router, and it is passed negated to the config
     * cache.
     */
    boolean ownsState;
    LoggerRegistry registry;
    AppContext appContext;
    ActivityScheduler activityScheduler;
    SnapshotProvider storage;
    StateStore stateStore;
    StateStore shadowStateStore;
    ApptimizeConfigCache configCache;
    RequestSender requestSender;
    EventTracker eventTracker;
    ApptimizeManager manager;
    ListenerHub listenerHub;
    ProcessMessageRouter router;
    MessageHandler messageHandler;
    MetadataStore metadataStore;
    EnrollmentStore enrollmentStore;
    ServiceLocator services;
    SessionConfig sessionConfig;
    TagManager tagManager;
    ExperimentManager metricsStore;
    ExperimentController experimentManager;
    EventReporter eventReporter;
    ViewTracker viewTracker;
    FetchHandlerRegistry fetchHandlers;

    SdkInitializer(String appKey, Context context, Properties properties, ApptimizeOptions options, ApiClient apiClient, String guid,
            SdkParametersManager parameters, DeveloperModeChecker developerModeChecker) {
        this.appKey = appKey;
        this.context = context;
        this.properties = properties;
        this.options = options;
        this.apiClient = apiClient;
        this.guid = guid;
        this.parameters = parameters;
        this.developerModeChecker = developerModeChecker;
    }

    ExperimentController getExperimentManager() {
        return experimentManager;
    }

    void setUpThreads() {
        // Application.getProcessName exists only from API 28; below that the name is null and the
        // process counts as the owner. A secondary process whose name carries a colon suffix
        // differs from applicationInfo.processName and so does not own state.
        String process = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        ownsState = process == null || process.equals(context.getApplicationInfo().processName);
        registry = new LoggerRegistry(ownsState);
        appContext = new AppContext(context, appKey, guid, parameters.getEnvironment(), parameters, registry);
        appContext.setCustomerUserId(options.getCustomerUserId());
        activityScheduler = new ActivityScheduler();
    }

    void setUpStorage() {
        // By default storage is the environment's EventDatabase instance, run on the storage
        // executor.
        storage = storageOverride != null ? storageOverride
                : EventDatabase.getInstance(context, parameters.getEnvironment(), Executors.storageExecutor);
        stateStore = new StateStore(PrefStore.getInstance().getPreferences(context), "state", appContext);
        // Both stores are built on the same preferences and differ only in the name argument.
        shadowStateStore = new StateStore(PrefStore.getInstance().getPreferences(context), "shadow", appContext);
        configCache = new ApptimizeConfigCache(context, appContext, !ownsState, true);
    }

    void setUpNetwork() {
        requestSender = new RequestSender(appContext);
        eventTracker = new EventTracker(appContext, storage, requestSender);
    }

    void setUpListeners() {
        AtomicReference<ApptimizeManager> reference = new AtomicReference<>();
        // The task runs directly on this thread, and its result is read back from the reference on
        // the next line.
        new ManagerInitTask(context.getApplicationContext(), context, reference).run();
        manager = reference.get();
        appContext.setManager(manager);
        listenerHub = new ListenerHub();
        manager.listeners.add(listenerHub);
        // Messaging is set up only when the app has an activity in another process. The owning
        // process also creates the router, registers it as the coordinator that
        // RemoteLogger.publish uses, and connects its own handler to the router's messenger.
        if (AppUtils.hasOtherProcessActivity(context)) {
            messageHandler = new MessageHandler(context, registry, appContext.getErrorReporter());
            if (ownsState) {
                router = new ProcessMessageRouter(registry, context, appContext.getErrorReporter());
                registry.setCoordinator(router);
                messageHandler.connect(router.getMessenger());
            }
        }
    }

    void setUpMetadata() {
        metadataStore = new MetadataStore();
        enrollmentStore = new EnrollmentStore();
        services = new ServiceLocator();
        sessionConfig = new SessionConfig();
        // Settings starts with no entries, every EventType enabled and an empty list.
        Settings settings = new Settings(new HashMap<String, String>(), EnumSet.allOf(EventType.class), new ArrayList<String>());
        tagManager = new TagManager(storage, appContext, settings, new ApptimizeClock(), Executors.backgroundExecutor);
        metricsStore = new ExperimentManager(storage, appContext);
    }

    void setUpExperiments() {
        // The controller takes the parts built earlier, plus the parameter switches auto_refresh
        // (default true), track_enrollments (default false) and testing_mode (default false).
        experimentManager = new ExperimentController(stateStore, shadowStateStore, eventTracker, metricsStore, metadataStore, services, tagManager,
                enrollmentStore, Apptimize.experimentRunListener, Apptimize.testRunListener, Apptimize.enrollmentListener,
                Apptimize.processedListeners, Apptimize.metadataListeners, options.getAttributeProvider(), AppUtils.getAppVersionName(context), appKey,
                options.getCustomerUserId(), null, null, null, requestSender, context, appContext, sessionConfig,
                parameters.getBoolean("auto_refresh", true), parameters.getBoolean("track_enrollments", false),
                parameters.getBoolean("testing_mode", false), false);
        List<String> urls = new ArrayList<>();
        // Only a configured metadata URL is added, so ConfigManager.init may receive an empty
        // list.
        if (apiClient.getEndpoints().getMetadataUrl() != null) {
            urls.add(apiClient.getEndpoints().getMetadataUrl());
        }
        ConfigManager.init(appContext, apiClient, urls, new ExperimentSession(experimentManager, stateStore));
    }

    void setUpEvents() {
        FileLogger.init(appContext, context, experimentManager, eventTracker);
    }

    void setUpVisuals() {
        AppStateInitializer.initialize(context.getApplicationInfo().className);
        // An EventReporter exists only in developer mode, with the realtime URL falling back to
        // Endpoints.defaultUrl() when none is configured; otherwise the field stays null and later
        // steps skip it.
        if (Apptimize.developerModeEnabled) {
            String url = apiClient.getEndpoints().getRealtimeUrl();
            eventReporter = new EventReporter(appKey, parameters.getEnvironment().name(), url != null ? url : Endpoints.defaultUrl(), guid,
                    new HttpTransport().connectionFactory(), experimentManager, ConfigManager.getInstance(), appContext, false, true,
                    BuildFlags.debug);
        }
        // The ViewTracker is created only when visual changes are enabled, and it receives
        // eventReporter even when that is null.
        if (options.isVisualChangesEnabled()) {
            viewTracker = new ViewTracker(context.getClassLoader(), listenerHub, eventReporter, appContext, experimentManager,
                    activityScheduler, new EventBatchQueue(context), options.isExplicitEnablingRequired());
        }
    }

    void setUpDeveloperMode() {
        // Without developer mode no fetch handlers are created or registered with the controller.
        if (eventReporter != null) {
            fetchHandlers = new FetchHandlerRegistry();
            experimentManager.registerFetchHandler(fetchHandlers);
            eventReporter.attachListener(fetchHandlers);
        }
    }

    void finishSetUp() {
        // The context is marked ready before the user id, the pending config report and the
        // reload.
        appContext.setReady(true);
        eventTracker.setUserId(options.getCustomerUserId());
        configCache.reportPending(appContext);
        ConfigManager.getInstance().reload();
        // Only the owning process enables the fetch handlers.
        if (fetchHandlers != null && ownsState) {
            fetchHandlers.onEnabled();
        }
        Log2.info(TAG, "Setup finished for " + appKey);
    }

    void setCustomerUserId(String customerUserId) {
        // appContext is used without a null check, unlike the controller, which is updated only
        // once setUpExperiments has created it.
        appContext.setCustomerUserId(customerUserId);
        if (experimentManager != null) {
            experimentManager.setUserId(customerUserId);
        }
    }

    void stop() {
        // The context is disabled first, then the manager, reporter and controller are stopped,
        // each only if it was created.
        if (appContext != null) {
            appContext.setEnabled(false);
        }
        if (manager != null) {
            manager.stop();
        }
        if (eventReporter != null) {
            eventReporter.close();
        }
        if (experimentManager != null) {
            experimentManager.stop();
        }
    }
}
