/*
 * Static entry point of the library. setup validates its arguments, stores them in a SetupState
 * and runs SetupAgainTask; setupInternal stops any running managers before it starts the
 * main-thread executor and InitRunnable, and disable undoes that. Public calls reach the running
 * ExperimentController through getExperimentManager and do nothing while none exists. Listeners
 * are kept in static fields and also handed to the current controller. Events and attributes are
 * posted to the main-thread executor, while runTest uses runAndWait.
 */
package com.apptimize;

import android.content.Context;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    static final String DEVELOPER_MODE = "developer_mode";

    static boolean controlFlag;
    static boolean flowFlag;
    static boolean breakLoops;

    static Map<String, Object> cachedValues = new HashMap<>();
    static Object currentConfig;
    static volatile SetupState setupState;
    static Environment environment = Environment.DEFAULT;
    /**
     * Connect timeout of 15000 ms (15 s) and read timeout of 30000 ms (30 s), in the order
     * ApiClient.Settings takes them.
     */
    static final ApiClient.Settings apiSettings = new ApiClient.Settings(15000, 30000);
    static volatile String guid;
    static volatile boolean developerModeEnabled;
    static volatile SdkInitializer initializer;

    static volatile OnExperimentRunListener experimentRunListener;
    static volatile OnTestRunListener testRunListener;
    static volatile OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write lists, so adding a listener while another thread iterates neither throws nor
     * disturbs that iteration.
     */
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    static final List<MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean isFirstRun);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean isFirstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);
    }

    public enum ApptimizeMetadataStateFlags {
        AVAILABLE,
        REFRESHING,
        UP_TO_DATE
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        OTHER
    }

    /**
     * Immutable snapshot of one setup call; checkState writes the app key through AppUtils when
     * the stored key differs.
     */
    static final class SetupState {
        private final Context context;
        private final String appKey;
        private final ApptimizeOptions options;
        private final Properties properties;

        SetupState(Context context, String appKey, ApptimizeOptions options, Properties properties) {
            this.context = context;
            this.appKey = appKey;
            this.options = options;
            this.properties = properties;
        }

        Context getContext() {
            return context;
        }

        String getAppKey() {
            return appKey;
        }

        ApptimizeOptions getOptions() {
            return options;
        }

        Properties getProperties() {
            return properties;
        }

        DeveloperModeChecker.Listener getDevModeCallback() {
            return null;
        }

        DeveloperModeChecker.Listener getDevModeListener() {
            return null;
        }

        void checkState() {
            // Compares against the stored key first, so an unchanged key causes no write; appKey
            // is non-null because setup rejects null.
            if (!appKey.equals(AppUtils.getAppKey(context))) {
                AppUtils.setAppKey(context, appKey);
            }
        }
    }

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    /**
     * Synchronized together with disable, so a setup and a disable never interleave.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // An empty key is rejected the same as null; for example, setup(ctx, "") throws
        // IllegalArgumentException before any state changes.
        if (context == null || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("context and app key are required");
        }
        // Keeps the application context rather than the caller's, falling back to the given
        // context when it has none, so an activity passed in is not held.
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Null options and properties become fresh defaults, so the stored state never holds null
        // for them.
        setupState = new SetupState(applicationContext, appKey, options != null ? options : new ApptimizeOptions(),
                properties != null ? properties : new Properties());
        new SetupAgainTask(true).run();
    }

    static void setupInternal(Context context, String appKey, String guid, ApiClient apiClient, DeveloperModeChecker developerModeChecker,
            ApptimizeOptions options, Properties properties, SdkParametersManager sdkParametersManager) throws ThreadHelperNotInitializedException {
        // Any earlier controller is stopped before the new setup begins, so a second setup does
        // not leave the old one running.
        stopManagers();
        Log2.setLevel(options.getLogLevel());
        Apptimize.guid = guid;
        MainThreadExecutor.start();
        new InitRunnable(appKey, context, properties, options, apiClient, guid, sdkParametersManager, developerModeChecker).run();
    }

    static String developerModeSetting(Properties properties) {
        return properties.getProperty(DEVELOPER_MODE);
    }

    static void applyDeveloperMode(String guid, boolean enabled) {
        developerModeEnabled = enabled;
        Log2.info(TAG, "Developer mode " + (enabled ? "on" : "off") + " for " + guid);
    }

    static ExperimentController getExperimentManager() {
        SdkInitializer current = initializer;
        // Null before initialization and after disable; every public call below checks for this.
        return current != null ? current.getExperimentManager() : null;
    }

    static void printWarning(String message) {
        Log2.warn(TAG, message);
    }

    static void onLoggingEnabled() {
        Log2.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    public static synchronized void disable() {
        // The managers stop first, then the main-thread executor, and then SetupAgainTask runs
        // with false.
        stopManagers();
        MainThreadExecutor.shutdown();
        new SetupAgainTask(false).run();
    }

    private static void stopManagers() {
        SdkInitializer current = initializer;
        // Cleared before stop, so other threads calling getExperimentManager get null while the
        // old controller shuts down.
        initializer = null;
        if (current != null) {
            current.stop();
        }
    }

    public static void setCustomerUserId(String customerUserId) {
        new CustomerIdRunnable(customerUserId).run();
    }

    public static void track(final String eventName) {
        // Posted, so track returns at once; if no controller exists when the task runs, the event
        // is dropped.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = getExperimentManager();
                if (manager != null) {
                    manager.trackEvent(eventName);
                }
            }
        });
    }

    public static void track(final String eventName, final double value) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = getExperimentManager();
                if (manager != null) {
                    manager.trackValue(eventName, value);
                }
            }
        });
    }

    public static void runTest(final String testName) {
        // Uses runAndWait instead of post, unlike track and the attribute calls.
        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = getExperimentManager();
                if (manager != null) {
                    manager.runTest(testName);
                }
            }
        });
    }

    public static void setUserAttribute(final String name, final Object value) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = getExperimentManager();
                if (manager != null) {
                    // Stored under USER_ATTRIBUTES, the same key that clearAllUserAttributes
                    // clears.
                    manager.setMetadata(MetadataKey.USER_ATTRIBUTES, name, value);
                }
            }
        });
    }

    public static void clearAllUserAttributes() {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = getExperimentManager();
                if (manager != null) {
                    manager.clearMetadata(MetadataKey.USER_ATTRIBUTES);
                }
            }
        });
    }

    public static void sendDataNow() {
        new DispatchRunnable().run();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        SetupState state = setupState;
        // Uses the options from the latest setup, or fresh defaults when setup has not run.
        return new TestInfoFetcher(state != null ? state.getOptions() : new ApptimizeOptions()).get();
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        return new InstantUpdateOrWinnerInfoFetcher().get();
    }

    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataState() {
        return new MetadataFlagsFetcher().get();
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        // Kept in a static field as well, and passed to the running controller only if one exists
        // at this moment.
        enrollmentListener = listener;
        ExperimentController manager = getExperimentManager();
        if (manager != null) {
            manager.setOnTestEnrollmentChangedListener(listener);
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        testRunListener = listener;
        ExperimentController manager = getExperimentManager();
        if (manager != null) {
            manager.setOnTestRunListener(listener);
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        experimentRunListener = listener;
        ExperimentController manager = getExperimentManager();
        if (manager != null) {
            manager.setOnExperimentRunListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // List.add does not check for duplicates, so adding the same listener twice stores it
        // twice.
        processedListeners.add(listener);
        ExperimentController manager = getExperimentManager();
        if (manager != null) {
            manager.addOnExperimentsProcessedListener(listener);
        }
    }

    public static void addMetadataStateChangedListener(MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
        ExperimentController manager = getExperimentManager();
        if (manager != null) {
            manager.addMetadataStateChangedListener(listener);
        }
    }
}
