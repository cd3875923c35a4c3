/*
 * Coordinates experiments for the SDK. The constructor wires a ConfigStateManager to the session,
 * tag and extra fetch sources and usually starts a refresh. Fetches run with an EvaluationContext
 * built from attributes, metadata, service flags and tags, and task objects such as
 * FetchResultHandler report back into this controller. Tracking calls add to sums in the
 * ExperimentManager, record events through EventTracker and schedule uploads on RequestSender.
 * Listeners are notified through MainThreadExecutor.post and AppUtils.dispatch. Most state is
 * guarded by this object's monitor, and after stop the public calls return without doing anything.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentController implements LifecycleCallbacks {
    static final String TAG = ExperimentController.class.getSimpleName();

    private final IdentityProvider identity;
    private final StateStore stateStore;
    private final StateStore shadowStateStore;
    final EventTracker eventTracker;
    final ExperimentManager metricsStore;
    private final MetadataStore metadataStore;
    private final ServiceLocator services;
    private final TagManager settingsSource;

    /**
     * The set of IDs of tests which this user is enrolled in.
     */
    private final Set<Long> enrolledTestIds;
    private final EnrollmentStore enrollmentStore;
    /**
     * The single listeners sit in AtomicReferences so setters can replace them without the lock;
     * each notification reads its listener once, when the event is raised.
     */
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener;
    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener;
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentListener;
    /**
     * Initialized in constructor only
     */
    final List<DataListener> dataListeners;
    private final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners;
    /**
     * Initialized in constructor only
     */
    final List<Apptimize.MetadataStateChangedListener> metadataListeners;

    /**
     * Initialized in constructor only
     */
    private final List<EventObserver> eventObservers;

    /**
     * Initialized in constructor only
     */
    final boolean autoRefresh;
    /**
     * Started in the constructor; dispatchExperimentRun logs two exposures per participating run
     * through it.
     */
    ExposureLogger exposureLogger;

    private final boolean trackEnrollments;
    private final AppContext configHost;
    private final String appKey;
    private String userId;
    private final AttributeProvider attributeProvider;

    /**
     * Initialized in constructor only
     */
    private final TaskQueue taskQueue;

    private final Context context;

    private SessionConfig sessionConfig;
    private List<ExperimentFilter> filters;

    /**
     * Filled on first use by getTestInfo and getInstantUpdateOrWinnerInfo and set back to null by
     * clearCaches, so the next call rebuilds the map.
     */
    private AtomicReference<Map<String, ApptimizeTestInfo>> testInfoCache = new AtomicReference<>();
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> instantUpdateCache = new AtomicReference<>();
    final RequestSender requestSender;

    /**
     * Initialized in constructor only
     */
    private boolean testingMode;
    /**
     * Null until startSession copies the allowed types from the session settings. While it is
     * null, trackTypedEvent asks the tracker for them and lets every type through, and
     * filterAllowedEvents removes nothing.
     */
    private Set<EventType> allowedEventTypes = null;

    /**
     * Holds the flags last published; because it starts as an empty set, a first computed empty
     * state produces no notification.
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataFlags = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    private RemoteInvoker eventReporter;
    private final RemoteLogger remoteSender;

    /**
     * Set by stop and never cleared in this class; nearly every public method checks it first and
     * returns early.
     */
    final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Running total of the deltas passed to adjustPauseDepth; the fetcher is resumed when it reaches zero.
     */
    private int pauseDepth = 0;

    private final ConfigStateManager experimentFetcher;
    /**
     * Starts true and is cleared when the constructor or refreshIfNeeded starts a refresh. Nothing
     * in this class sets it back, so refreshIfNeeded can start at most one refresh.
     */
    AtomicBoolean needsRefresh = new AtomicBoolean(true);

    /**
     * Becomes true on the first notifyExperimentsProcessed; while a fetch result exists,
     * refreshIfNeeded notifies only while this is still false.
     */
    private Boolean initialized = false;

    // Tests already run during this session, so that repeated runs are reported only once
    private final Set<Long> inFlightTests = new HashSet<>();

    public ExperimentController(StateStore stateStore, StateStore shadowStateStore, EventTracker eventTracker, ExperimentManager metricsStore,
            MetadataStore metadataStore, ServiceLocator services, TagManager settingsSource, EnrollmentStore enrollmentStore, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener initialTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentListener, List<Apptimize.OnExperimentsProcessedListener> initialProcessedListeners, List<Apptimize.MetadataStateChangedListener> initialMetadataListeners,
            final AttributeProvider attributeProvider, String namespace, String appKey, String userId, Map<String, Object> userMetaData, Map<String, Object> targetingMetaData, ExtraFetchSource extraFetchSource, RequestSender requestSender,
            Context context, AppContext configHost, SessionConfig sessionConfig, boolean autoRefresh, boolean trackEnrollments, boolean testingMode, boolean ignoreRefresh) {
        this.experimentRunListener = new AtomicReference<>();
        this.testRunListener = new AtomicReference<>();
        this.enrollmentListener = new AtomicReference<>();
        this.dataListeners = new CopyOnWriteArrayList<>();
        this.experimentsProcessedListeners = new CopyOnWriteArrayList<>();
        this.metadataListeners = new CopyOnWriteArrayList<>();
        this.eventObservers = new CopyOnWriteArrayList<>();
        this.identity = configHost.getIdentityProvider();
        this.stateStore = stateStore;
        this.shadowStateStore = shadowStateStore;
        this.eventTracker = eventTracker;
        this.metricsStore = metricsStore;
        this.metadataStore = metadataStore;
        this.services = services;
        this.settingsSource = settingsSource;
        this.enrollmentStore = enrollmentStore;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.userId = userId;
        this.requestSender = requestSender;
        this.context = context;
        this.configHost = configHost;
        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(initialTestRunListener);
        this.enrollmentListener.set(enrollmentListener);
        if (initialProcessedListeners != null) this.experimentsProcessedListeners.addAll(initialProcessedListeners);
        if (initialMetadataListeners != null) this.metadataListeners.addAll(initialMetadataListeners);
        this.autoRefresh = autoRefresh;
        this.sessionConfig = sessionConfig;
        this.trackEnrollments = trackEnrollments;
        this.testingMode = testingMode;
        // The task queue is built on the single-thread queueExecutor.
        this.taskQueue = new TaskQueue(Executors.queueExecutor);
        this.filters = new ExperimentFilterList(this);
        exposureLogger = new ExposureLogger(this);
        exposureLogger.start();

        // get references to event reporter and remote sender
        try {
            // The reporter is what adjustPauseDepth hands off-worker calls to; if the method
            // lookup fails, the field stays null and only a debug message is logged.
            this.eventReporter = new RemoteInvokerBuilder(this)
                    .register(ExperimentController.strings[65], ExperimentController.class.getDeclaredMethod("", Integer.class))
                    .build(configHost.getWorker());
        } catch (NoSuchMethodException e) {
            Log2.debug(TAG, strings[64], e);
        }
        // On a lookup failure the remote logger stays null; setLocalExperiments and
        // clearLocalExperiments check for null before recording.
        RemoteLogger remoteSender = null;
        try {
            //noinspection unchecked
            remoteSender = new RemoteLoggerBuilder(this)
                    .register(strings[63], ExperimentController.class.getDeclaredMethod("", Map.class))
                    .build(configHost.getWorker());
        } catch (NoSuchMethodException e) {
            Log2.debug(TAG, strings[67], e);
        }
        this.remoteSender = remoteSender;
        settingsSource.setCallback(new ConfigListener(this));

        // The fetch sources are the session config, the tag manager's listener and the extra
        // source, in that order.
        List sources = new ArrayList<>();
        sources.add(new SessionFetchSource(sessionConfig));
        sources.add(settingsSource.getListener());
        sources.add(extraFetchSource);

        this.experimentFetcher = new ConfigStateManager(configHost, stateStore, shadowStateStore, sources, sessionConfig, services, appKey, userId, namespace, settingsSource.getSettings());
        requestSender.register(this);
        this.experimentFetcher.addListener(new FetchCallback(this));

        // The non-short-circuit | makes both metadata maps get stored; with || the targeting
        // metadata would be skipped whenever the user metadata changed. A metadata-update record
        // is queued if either map changed.
        if (metadataStore.update(MetadataKey.USER_METADATA, userMetaData) | metadataStore.update(MetadataKey.TARGETING_METADATA, targetingMetaData)) {
            List<TestKey> enrolledTestKeys = new LinkedList<>();
            for (Long id : getEnrolledTestIds()) {
                enrolledTestKeys.add(createTestKey(id));
            }
            eventTracker.trackMetadataUpdate(getEnrolledTestIds(), enrolledTestKeys);
        }

        // Enrolled test ids come from the stored state when there is one, otherwise from an empty
        // set. This set is what fetches send and what saveEnrolledTestIds writes, while
        // getEnrolledTestIds reads the fetcher's set instead.
        ExperimentState lastState = stateStore.getState();
        if (lastState != null) {
            enrolledTestIds = lastState.getEnrolledTestIds();
            Log2.debug(TAG, strings[66] + enrolledTestIds.toString());
        } else {
            enrolledTestIds = new HashSet<>();
        }

        // A refresh always starts when there is no stored state. With ignoreRefresh and a stored
        // state it is skipped and needsRefresh stays true, so a later refreshIfNeeded can start
        // one.
        if (!ignoreRefresh || lastState == null) {
            this.needsRefresh.set(false);
            refresh(false);
        }
    }

    /**
     * Refresh data from server
     */
    private synchronized void refresh(boolean suspend) {
        // The fetch result goes to a RefreshTask that carries the suspend flag; the constructor
        // passes false and refreshIfNeeded passes true.
        fetch(new RefreshTask(this, suspend));
    }

    public synchronized void refreshIfNeeded() {
        // With a fetch result in hand, listeners are notified only if they have not been notified
        // yet. Without one, a refresh starts only while needsRefresh is still true; otherwise
        // listeners are notified with the current state. For example, after a constructor that
        // skipped its refresh, the first call without a result refreshes and later calls only
        // notify.
        if (getFetchResult() != null) {
            needsRefresh.set(false);
            if (!initialized) {
                notifyExperimentsProcessed();
            }
        } else {
            // if previous fetch failed and a refresh was not requested since,
            // this will refresh, otherwise CAS will return false.
            if (needsRefresh.compareAndSet(true, false)) {
                refresh(true);
            } else {
                notifyExperimentsProcessed();
            }
        }
    }

    /**
     * Reports every test active in the given result as left because the user id changed; a null
     * result reports nothing.
     */
    private void unenrollForUserChange(FetchResult fr) {
        if (fr == null) {
            return;
        }
        for (ExperimentRecord rec : fr.getRecordsFor(fr.getActiveKeys())) {
            onUnenrolled(rec, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Diffs the two results and reports the changes through a DiffCallback on this controller;
     * setUserId passes null as the old result.
     */
    void compareFetchResults(FetchResult oldState, FetchResult newState) {
        FetchResult.compare(oldState, newState, new DiffCallback(this));
    }

    /**
     * Unlike refresh, the result goes to a StateTask; the enrollment methods call this after
     * changing the enrolled set.
     */
    final synchronized void refetch() {
        fetch(new StateTask(this));
    }

    private synchronized void fetch(BatchCallback batch) {
        // The metrics snapshot is taken before the fetch and travels with the FetchResultHandler.
        final ConfigSnapshot stats = metricsStore.snapshot();
        experimentFetcher.loadState(stats, enrolledTestIds, testingMode, createEvaluationContext(), new FetchResultHandler(this, stats, batch));
    }

    /**
     * Handle a fetch result and start sending data logged up to the request time (stats)
     */
    synchronized void onFetchCompleted(ConfigSnapshot stats) {
        Log2.verbose(TAG, strings[37]);

        // The enrollment store is updated only when a fetch result exists.
        FetchResult newState = getFetchResult();
        if (newState != null) enrollmentStore.update(newState);

        // An upload starts at once when the snapshot id is greater than the metrics store's
        // current sequence, or when the tracker still holds records in storage or in its buffer;
        // otherwise nothing is sent here.
        if (stats.getId() > metricsStore.getCurrentSequence() || eventTracker.hasPending()) {
            requestSender.sendNow();
        }
    }

    /**
     * Runs on the task queue through ExecuteTask and drops the request after stop. Each run takes
     * a fresh metrics snapshot and the enrolled ids at the moment it runs, not at the moment it
     * was queued.
     */
    synchronized void processLocalExperiments(ExperimentData localExperiments, String localHash, String localSalt, boolean refreshFlags, BatchCallback batchCallback) {
        if (stopped.get()) {
            return;
        }
        experimentFetcher.applyRequest(localExperiments, localHash, localSalt, refreshFlags, metricsStore.snapshot(), enrolledTestIds, testingMode, createEvaluationContext(), batchCallback);
    }

    void queueLocalExperiments(ExperimentData localExperiments, String localHash, String localSalt, boolean refreshFlags) {
        queueLocalExperimentsWithCallback(localExperiments, localHash, localSalt, refreshFlags, new EmptyCallback(this));
    }

    /**
     * The request is processed later on the task queue, not on the calling thread, so it may see
     * state that has changed since the call.
     */
    void queueLocalExperimentsWithCallback(final ExperimentData localExperiments, final String localHash, final String localSalt, final boolean refreshFlags, final BatchCallback batchCallback) {
        taskQueue.add(new ExecuteTask(this, localExperiments, localHash, localSalt, refreshFlags, batchCallback));
    }

    /**
     * Handle local mode.
     * @param localExperiments The experiments to process locally
     * @param localHash the hash passed along with the local experiments
     * @param localSalt the salt passed along with the local experiments
     */
    public synchronized void applyLocalExperiments(final ExperimentData localExperiments, final String localHash, final String localSalt, final BatchCallback batchCallback) {
        if (stopped.get()) {
            return;
        }
        // Unlike processLocalExperiments, this goes to the fetcher's requestUpdate and runs on the
        // calling thread.
        experimentFetcher.requestUpdate(localExperiments, localHash, localSalt, metricsStore.snapshot(), enrolledTestIds, testingMode, createEvaluationContext(), batchCallback);
    }

    /**
     * Pass locally-polled data to the experiment fetcher and handle state
     * change
     */
    public synchronized void setLocalExperiments(ExperimentData data) {
        if (stopped.get()) {
            return;
        }
        // The data is stored with the fetcher first and then processed later on the task queue
        // with refreshFlags set.
        experimentFetcher.storeLocalExperiments(data);

        queueLocalExperiments(data, "", null, true);

        // The remote record is made only when the logger exists and is active. A conversion
        // failure is logged and reported as a JSON error and does not undo the local change.
        if (remoteSender != null && remoteSender.isActive()) {
            try {
                remoteSender.record(strings[25], experimentFetcher.getSequenceNumber(), JsonUtils.toMap(data.getSource()));
            }
            catch (final JSONException ex) {
                Log2.info(TAG, strings[24], ex);
                configHost.getErrorReporter().report(ReportKind.JSON_ERROR, ex);
            }
        }
    }

    public synchronized void clearLocalExperiments() {
        if (stopped.get()) {
            return;
        }
        // After the revert, the fetcher's restored state is processed again only if its payload is
        // ExperimentData, with that state's own hash and salt.
        experimentFetcher.revertState();

        ExperimentState lastState = experimentFetcher.getState();

        final ExperimentPayload lastExperiments = lastState != null ? lastState.getPayload() : null;

        if (lastExperiments instanceof ExperimentData) {
            queueLocalExperiments((ExperimentData) lastExperiments, lastState.getHash(), lastState.getSalt(), true);
        }

        if (remoteSender != null && remoteSender.isActive()) {
            remoteSender.record(strings[69], experimentFetcher.getSequenceNumber(), new Object[]{null});
        }
    }

    public void setLocalExperimentsJson(final Map<Object, Object> inputJson) {
        // A null map clears local experiments instead of setting them.
        if (inputJson == null) {
            clearLocalExperiments();
            return;
        }

        // A parse failure is logged and reported and leaves the current experiments untouched.
        ExperimentData storedExperiments = null;
        try {
            storedExperiments = ExperimentData.fromJson(JsonUtils.toJsonObject(inputJson), configHost);
        } catch (JSONException ex) {
            Log2.info(TAG, strings[6], ex);
            configHost.getErrorReporter().report(ReportKind.JSON_ERROR, ex);
        }
        if (storedExperiments != null) {
            setLocalExperiments(storedExperiments);
        }
    }

    @Override
    public synchronized long getSequenceNumber() {
        return experimentFetcher.getSequenceNumber();
    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void notifySaved() {

    }

    /**
     * Configure logger and start fetching experiment info
     * @param resend if true, the session is queued with -1 instead of the current config version
     * @param config config stats corresponding to the time this method is invoked
     */
    synchronized void startSession(boolean resend, ConfigSnapshot config) {
        // The allowed types are read from the session settings and passed to the tracker before
        // the session record is queued.
        allowedEventTypes = sessionConfig.getSettings().getAllowedEventTypes();
        eventTracker.setAllowedEventTypes(allowedEventTypes);
        // Clearing the in-flight tests lets runTest and runCodeBlock track each test's first run
        // in this session again.
        inFlightTests.clear();

        List<TestKey> enrolledTestKeys = new LinkedList<>();
        for (Long id : getEnrolledTestIds()) {
            enrolledTestKeys.add(createTestKey(id));
        }

        // queue session information
        if (resend) {
            eventTracker.startSession(-1, getEnrolledTestIds(), enrolledTestKeys);
        } else {
            // Here the version comes from the stored experiment state, which must exist, or this
            // line throws a NullPointerException.
            int configVersion = getExperimentState().getPayload().getVersion();
            eventTracker.startSession(configVersion, getEnrolledTestIds(), enrolledTestKeys);
        }

        // The enrollment store gets the current fetch result, and the metrics store's event log
        // and tests are replaced by those in the given snapshot.
        enrollmentStore.update(getFetchResult());
        metricsStore.replaceState(config.getEventLog(), config.getTests());

        // queue up the attributes for reporting if they changed
        Map<String, Object> attributes;
        try {
            attributes = attributeProvider.getAttributes();
        } catch (RuntimeException e) {
            // the attribute provider is app code; a failure there must not crash the SDK
            Log2.warn(TAG, strings[30], e);
            attributes = new HashMap<>();
        }

        // A metadata-update record is queued only when the attributes differ from those stored;
        // the empty map left by a failed provider is compared the same way.
        if (metadataStore.update(MetadataKey.ATTRIBUTES, attributes)) {
            eventTracker.trackMetadataUpdate(getEnrolledTestIds(), enrolledTestKeys);
        }

        requestSender.scheduleSend();

        // PostRefreshTask runs on the cached background pool, so it does not run on this thread or
        // hold this lock.
        schedulePostRefresh();
        notifyExperimentsProcessed();
    }

    final void schedulePostRefresh() {
        Executors.backgroundExecutor.submit(new PostRefreshTask(this));
    }

    final void notifyExperimentsProcessed() {
        // Marking initialized first stops refreshIfNeeded from notifying again while a fetch
        // result exists.
        initialized = true;
        Log2.info(TAG, strings[68]);
        // The caches are dropped so that listeners reading test info get maps built from the new
        // state.
        clearCaches();
        // The list is copied, so listeners added after this point are not called for this round.
        final CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> listeners = new CopyOnWriteArrayList<>(this.experimentsProcessedListeners);

        MainThreadExecutor.post(new ListenersNotifyRunnable(this, listeners));
    }

    void dispatchExperimentsProcessed(final List<Apptimize.OnExperimentsProcessedListener> listeners) {
        Log2.info(TAG, strings[31]);
        AppUtils.dispatch(new ProcessedNotifyTask(this, listeners));
    }

    public void onConfigKeysUpdated(EnumSet<ConfigKeys> updatedValues) {
        // The flags are computed from the config keys that are still updating and are published
        // only if they changed.
        updateMetadataFlags(computeMetadataState(updatedValues));
    }

    public void onRefreshStateChanged(boolean expired) {
        // Expiry changes reach listeners through an AutoRefreshTask run by AppUtils.dispatch.
        dispatchRefreshState(expired);
    }

    /**
     * provides a breakdown of the current state of the experiment information.
     *
     * @return an enumset with the sum of the states of the experiment data
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataState() {
        // Reads the pending keys from the ConfigManager singleton instead of taking them from an
        // update callback.
        return computeMetadataState(ConfigManager.getInstance().getPendingKeys());
    }

    /**
     * For example, with a fetch result and only FETCHING pending, the flags are AVAILABLE,
     * REFRESHING and UP_TO_DATE; with no result and only OUTDATED pending, the set is empty.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> computeMetadataState(EnumSet<ConfigKeys> updatedValues) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> ret = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (getFetchResult() != null) {
            ret.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }
        if (updatedValues.contains(ConfigKeys.FETCHING) || updatedValues.contains(ConfigKeys.PROCESSING)
                || updatedValues.contains(ConfigKeys.DOWNLOADING)) {
            ret.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }
        // UP_TO_DATE is the default, and only a pending OUTDATED key removes it.
        if (!updatedValues.contains(ConfigKeys.OUTDATED)) {
            ret.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }

        return ret;
    }

    /**
     * Sends a notification to the main thread.
     *
     * @param newFlags The new flags
     */
    private void updateMetadataFlags(final EnumSet<Apptimize.ApptimizeMetadataStateFlags> newFlags) {
        // getAndSet stores the new flags even when they are unchanged; the equality test on the
        // old value decides whether a MetadataStateNotifyTask is dispatched.
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> oldFlags = metadataFlags.getAndSet(newFlags);
        if (oldFlags.equals(newFlags)) {
            // no change
            return;
        }
        AppUtils.dispatch(new MetadataStateNotifyTask(this, newFlags));
    }

    private void dispatchRefreshState(final boolean expired) {
        AppUtils.dispatch(new AutoRefreshTask(this, expired));
    }

    /**
     * Notify the enrollment listener that a test was left.
     */
    void onUnenrolled(final ExperimentRecord test, final Apptimize.UnenrollmentReason why) {
        // An enrollment change makes the cached test-info maps stale, so they are dropped first.
        clearCaches();

        // The listener is read now, so a listener set after this call is not told about this
        // change.
        final Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener.get();

        MainThreadExecutor.post(new UnenrollNotifyTask(this, listener, test, why));
    }

    void notifyUnenrolledListener(final Apptimize.OnTestEnrollmentChangedListener listener, final ExperimentRecord test, final Apptimize.UnenrollmentReason why) {
        // Without a listener nothing is built or dispatched; otherwise the test info is built on
        // the calling thread and the call goes through AppUtils.dispatch.
        if (listener != null) {
            final ApptimizeTestInfo info = createTestInfo(test);
            AppUtils.dispatch(new UnenrolledInTestTask(this, listener, info, why));
        }
    }

    /**
     * Notify the enrollment listener that a test was entered.
     */
    void onEnrolled(final ExperimentRecord test) {
        clearCaches();

        final Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener.get();

        MainThreadExecutor.post(new EnrollNotifyTask(this, listener, test));
    }

    void notifyEnrolledListener(final Apptimize.OnTestEnrollmentChangedListener listener, final ExperimentRecord test) {
        if (listener != null) {
            final ApptimizeTestInfo info = createTestInfo(test);
            AppUtils.dispatch(new EnrollmentNotifyTask(this, listener, info));
        }
    }

    final synchronized EvaluationContext createEvaluationContext() {
        // Bundles the attribute provider, user attributes, all metadata, service flags, tag sets,
        // session settings and config version; without a stored state the version is 0.
        int configVersion = 0;
        if (getExperimentState() != null) {
            configVersion = getExperimentState().getPayload().getVersion();
        }
        return new EvaluationContext(this.attributeProvider, getUserAttributes(), getAllMetadata(), getServiceFlags(), getTagSets(), sessionConfig.getSettings(), configVersion);
    }

    /**
     * Add a test to the set of enrolled tests and fetch again.
     *
     * @param testId a test id
     */
    public synchronized void enrollInTest(Long testId) {
        if (stopped.get()) {
            return;
        }
        // The field set changes first so the refetch sends it. It is then saved into the stored
        // state, which is skipped with a warning when there is no stored state.
        enrolledTestIds.add(testId);
        refetch();
        saveEnrolledTestIds();
    }

    /**
     * Remove a test from the set of enrolled tests and fetch again.
     *
     * @param testId a test id
     */
    public synchronized void unenrollFromTest(Long testId) {
        if (stopped.get()) {
            return;
        }
        // Follows the same order as enrollInTest; removing an id that is not in the set still
        // refetches and saves.
        enrolledTestIds.remove(testId);
        refetch();
        saveEnrolledTestIds();
    }

    /**
     * Unenroll from all tests (clear the set of enrolled tests) and fetch again.
     */
    public synchronized void unenrollFromAllTests() {
        if (stopped.get()) {
            return;
        }
        enrolledTestIds.clear();
        refetch();
        saveEnrolledTestIds();
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addEventObserver(EventObserver listener) {
        eventObservers.add(listener);
    }

    /**
     * Overwrite the set of enrolled test IDs in stored state
     */
    public void saveEnrolledTestIds() {
        if (stopped.get()) {
            return;
        }
        // The stored state is replaced by a copy that carries the current field set; without a
        // stored state nothing is written.
        ExperimentState oldExperimentState = stateStore.getState();
        if (oldExperimentState == null) {
            Log2.warn(TAG, strings[80]);
            return;
        }

        ExperimentState newExperimentState = oldExperimentState.withEnrolledTestIds(enrolledTestIds);
        stateStore.store(newExperimentState);
    }

    /**
     * Store the current identity ids in the saved state
     */
    public void saveIdentity() {
        if (stopped.get()) {
            return;
        }
        ExperimentState oldExperimentState = stateStore.getState();
        if (oldExperimentState == null) {
            Log2.warn(TAG, strings[7]);
            return;
        }

        ExperimentState newExperimentState = oldExperimentState.withIdentity(identity.getPrimaryId(), identity.getSecondaryId());
        stateStore.store(newExperimentState);
    }

    /**
     * Finds the eventId of the stored state, or null if there is no stored state
     */
    public Long getLastEventId() {
        ExperimentState experimentState = stateStore.getState();
        // Null means there is no stored state, not an event id of 0.
        return experimentState != null ? Long.valueOf(experimentState.getEventId()) : null;
    }

    /**
     * Adds delta to the pause depth on the worker thread; off that thread the call is forwarded to it.
     */
    void adjustPauseDepth(final Integer delta) {
        Log2.debug(TAG, strings[60] + delta);
        // Off the worker thread the call is handed to the eventReporter and returns, so pauseDepth
        // is changed only on the worker thread and takes no lock.
        if (!configHost.getWorker().isOnWorker()) {
            eventReporter.invoke(strings[61], delta);
            return;
        }

        pauseDepth += delta;
        Log2.debug(TAG, strings[62] + pauseDepth);
        // For example, deltas of +1, +1, -1 and -1 give depths of 1, 2, 1 and 0, and only the last
        // one calls trackUsage on the fetcher, under this lock.
        if (pauseDepth == 0) {
            synchronized (this) {
                experimentFetcher.trackUsage();
            }
        }
    }

    public void registerFetchHandler(FetchHandlerRegistry registry) {
        registry.register(new FetchListener(this));
    }

    public void sendEvents(List<FragmentHandle> fragmentNames) {
        if (stopped.get()) {
            return;
        }
        // sendEvents records the fragments as attached, and queueEvents records them as detached.
        eventTracker.fragmentsAttached(fragmentNames);
    }

    public void queueEvents(List<FragmentHandle> fragmentNames) {
        if (stopped.get()) {
            return;
        }
        eventTracker.fragmentsDetached(fragmentNames);
    }

    /**
     * Return a {@link VariableValue} representing the value for the Variable named {@code name},
     * or null if there is none.
     *
     * @param name The name of the variable
     * @return A {@link VariableValue} object
     */
    public VariableValue getVariable(String name) {
        if(stopped.get()) {
            return null;
        }
        // The code-block id is kept outside the lock so that the finally block notifies observers
        // after the lock is released, on every return path once a result exists.
        Long codeBlockId = null;
        try {
            synchronized (this) {
                FetchResult result = getFetchResult();
                if (result != null) {
                    codeBlockId = result.getCodeBlockIds().get(name);
                    // Active variables take precedence over local ones with the same name.
                    VariableValue variable = result.getActiveVariables().get(name);
                    if (variable != null) {
                        return variable;
                    }
                    // A variable known only from local code is still returned, with an info log
                    // whose message differs for flag variables.
                    variable = result.getLocalVariables().get(name);
                    if (variable != null) {
                        if (variable instanceof FlagVariable) {
                            Log2.info(TAG, strings[2] + ConfigConstants.formatName(name) + strings[3]);
                        } else {
                            Log2.info(TAG, strings[1] + ConfigConstants.formatName(name) + strings[0]);
                        }
                    }
                    // Null when neither map has the name.
                    return variable;
                } else {
                    // if things failed to load, do nothing
                    return null;
                }
            }
        } finally {
            // Report the use of the code block this variable belongs to
            if (codeBlockId != null) {
                // Observers hear about the code block whenever the name maps to one, whether or
                // not a variable was returned.
                notifyCodeBlockUsed(codeBlockId);
            }
        }
    }

    private void notifyCodeBlockUsed(long codeResultId) {
        for (EventObserver observer: eventObservers) {
            observer.onCodeBlockUsed(codeResultId);
        }
    }

    private void notifyEventObservers(String eventName, EventType eventType, Map<String, Object> args) {
        for (EventObserver observer: eventObservers) {
            observer.onEvent(eventName, eventType, args);
        }
    }

    private void onExperimentRun(final Long cid, final boolean beingRun) {
        // Both listeners are read on the calling thread and handed to the posted task with the
        // code-block id and the participation flag.
        final Apptimize.OnExperimentRunListener experimentListener = experimentRunListener.get();
        final Apptimize.OnTestRunListener testListener = testRunListener.get();

        MainThreadExecutor.post(new ExperimentRunNotifyTask(this, experimentListener, testListener, cid, beingRun));
    }

    void dispatchExperimentRun(final Apptimize.OnExperimentRunListener experimentListener, final Apptimize.OnTestRunListener testListener, final Long cid, final boolean beingRun) {
        // The lookup and the exposure logging happen under the lock; the listener calls happen
        // after it is released.
        ExperimentRecord record = null;
        ApptimizeTestInfo testInfo = null;
        synchronized (this) {
            FetchResult result = getFetchResult();
            // No fetch result means no record and no listener call.
            if (result == null) return;
            final ExperimentPayload payload = result.getState().getPayload();
            // A payload that is not ExperimentData leaves the record null, so neither listener is
            // called.
            if(payload instanceof ExperimentData) {
                final ExperimentData data = (ExperimentData) payload;
                record = data.findRecord(cid);
                if (record != null) {
                    testInfo = createTestInfo(record);
                    // Only a run that counts as participation updates the filters, and only when
                    // enrollments are tracked, and logs exposures.
                    if (beingRun) {
                        if(trackEnrollments) {
                            updateFilters(record);
                        }
                        // Two exposures are logged for the same test info, one with each flag
                        // value.
                        Set logs = new HashSet<>();
                        logs.add(ExposureLogger.createExposure(testInfo, false));
                        logs.add(ExposureLogger.createExposure(testInfo, true));
                        exposureLogger.logExposures(logs);
                    }
                }
                else {
                    Log2.error(TAG, strings[70] + cid + strings[71]);
                }
            }
        }
        // The log line is written and the experiment listener called only when the record was
        // found; the test listener gets its own dispatch whenever test info exists, even without
        // an experiment listener.
        if (record != null) {
            // The message joins a fixed text with the run flag, whether an experiment listener is
            // set, and the record's id, test name and variant name.
            String logMessage = strings[74] + beingRun + strings[72];
            if (experimentListener != null) {
                logMessage = logMessage + strings[73];
            } else {
                logMessage = logMessage + strings[75];
            }
            logMessage = logMessage + " " + record.getId() + "" + record.getTestName() + "" + record.getVariantName();
            ApptimizeRuntime.log(logMessage);
            if(experimentListener != null) {
                AppUtils.dispatch(new ExperimentRunTask(this, experimentListener, record, beingRun));
            }
        }
        if(testInfo != null && testListener != null) {
            AppUtils.dispatch(new TestRunTask(this, testListener, testInfo, beingRun));
        }
    }

    /**
     * Run the test behind the active variable named {@code experimentID}.
     * Nothing happens if there is no such active variable, or if the test was already run in this session.
     *
     * @param experimentID the experiment which runs
     */
    public synchronized void runTest(final String experimentID) {
        if (stopped.get()) {
            return;
        }
        // The caches are cleared before any lookup, even when the test ends up not running.
        clearCaches();
        final FetchResult fr = getFetchResult();
        if (fr == null) {
            return;
        }
        // The name must map to a code block, and that block to a record in the current state;
        // otherwise nothing happens.
        final Long cid = fr.getCodeBlockIds().get(experimentID);
        if (cid == null) {
            return;
        }
        final ExperimentRecord record = findRecord(cid);
        if (record == null) {
            return;
        }
        // Only names that are active variables run the test.
        if (fr.getActiveVariables().containsKey(experimentID)) {

            // Participation is recorded before the duplicate check, so it is stored on every call;
            // the rest runs only on the first call per code block since the session started.
            final boolean isParticipated = enrollmentStore.recordParticipation(cid, record.getVariantId());
            if(!inFlightTests.add(cid)) {
                return;
            }
            if (ApptimizeRuntime.console != null) {
                ApptimizeRuntime.log(strings[76] + cid + "" + record.getTestName() + "" + record.getVariantName());
            }

            // The run is marked in metrics, queued as a TEST_RUN record and reported to listeners,
            // its variant ids are stored as metadata, and an upload is scheduled.
            metricsStore.markRun(cid);
            eventTracker.trackTestRun(createTestKey(cid));
            onExperimentRun(cid, isParticipated);
            recordVariantMetadata(cid);
            requestSender.scheduleSend();
        }
    }

    private ExperimentRecord findRecord(long codeBlockId) {
        // The fetcher's current state is used when present, and the last fetch result's state is
        // the fallback; a payload that is not ExperimentData gives null.
        ExperimentState experimentState = experimentFetcher.getState();
        if (experimentState == null) {
            experimentState = getFetchResult().getState();
            if (experimentState == null) {
                return null;
            }
        }
        ExperimentPayload payload = experimentState.getPayload();
        if (!(payload instanceof ExperimentData)) {
            return null;
        }
        ExperimentData data = (ExperimentData) payload;
        return data.findRecord(codeBlockId);
    }

    private TestKey createTestKey(long codeBlockId) {
        ExperimentRecord record = findRecord(codeBlockId);
        // An unknown code block still gets a key, with -1 for both the cycle and the variant id.
        if(record == null) {
            return new TestKey(codeBlockId, -1L, -1L);
        }
        return new TestKey(record.getId(), record.getCycle(), record.getVariantId());
    }

    private void recordVariantMetadata(long experimentResultID) {
        final ExperimentRecord result = findRecord(experimentResultID);
        if (null == result) {
            return;
        }

        // -1 is the variant id that EventInfo.fromJson sets when the variant is missing, so there
        // is nothing to store.
        if (result.getVariantId() == -1) {
            // without a variant there are no variant ids to store
            return;
        }

        // One key is built from the code-block id and the cycle, the other from the test id and
        // the cycle, so both are stored per cycle.
        final String variantKey = "" + experimentResultID + "" + result.getCycle();
        final String groupKey = "" + result.getTestId() + "" + result.getCycle();

        // only upsert the metadata if either key is still unset.
        if ((metadataStore.get(MetadataKey.VARIANT_IDS, variantKey) == null) ||
                metadataStore.get(MetadataKey.VARIANT_IDS, groupKey) == null) {
            Log2.verbose(TAG, strings[27] + variantKey + strings[29] + groupKey + strings[26] + String.valueOf(result.getVariantId()));

            // Both keys are written whenever either one is missing. setMetadata goes through
            // updateMetadata, which returns before onMetadataChanged for VARIANT_IDS, so these
            // writes never start a fetch.
            setMetadata(MetadataKey.VARIANT_IDS, variantKey, new Integer(result.getVariantId()));
            setMetadata(MetadataKey.VARIANT_IDS, groupKey, new Integer(result.getVariantId()));
        } else {
            Log2.verbose(TAG, strings[28]);
        }
    }

    /**
     * Run a code block, similar to the manual call of experimentRunListener
     *
     * @param cid the code block to run.
     */
    public void runCodeBlock(final long cid) {
        if (stopped.get()) {
            // After stop the request is logged to the file logger and dropped.
            FileLogger.logValue(strings[53], Long.valueOf(cid));
            return;
        }
        FileLogger.logValue(strings[51], Long.valueOf(cid));
        synchronized (this) {
            // Only the first run of a code block per session gets past this check. A repeat is
            // logged, with an extra line when the block is an enrolled test, and returns before
            // the try block, so observers are not notified.
            if(!inFlightTests.add(cid)) {
                FileLogger.logValue(strings[54], Long.valueOf(cid));
                if(getEnrolledTestIds().contains(cid)) {
                    FileLogger.logValue(strings[55], Long.valueOf(cid));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                // The run is marked in metrics even when the block is not an enrolled test; only
                // enrolled tests get a TEST_RUN record and listener calls.
                metricsStore.markRun(cid);
                if (getEnrolledTestIds().contains(cid)) {
                    FileLogger.logValue(strings[52], Long.valueOf(cid));
                    eventTracker.trackTestRun(createTestKey(cid));

                    final ExperimentRecord record = findRecord(cid);
                    // Without a record, participation stays false and the listeners still get the
                    // run.
                    boolean isParticipated = false;
                    if(record != null) {
                        isParticipated = enrollmentStore.recordParticipation(cid, record.getVariantId());
                    }
                    onExperimentRun(Long.valueOf(cid), isParticipated);
                    recordVariantMetadata(cid);
                }
                // An upload is scheduled for every first run, enrolled or not.
                requestSender.scheduleSend();
            }
        } finally {
            // Observers hear about the block even if the run above throws.
            notifyCodeBlockUsed(cid);
        }

    }

    /**
     * Track a value that is added to the sum kept for {@code alias}.
     *
     * @param alias the event name
     * @param value the value that will be aggregated against other events with this alias
     */
    public void trackSummedValue(String alias, double value) {
        if (stopped.get()) {
            return;
        }
        synchronized (this) {
            // The value is added to the sum kept under the alias, and the record carries the value
            // in its arguments map.
            metricsStore.addToSum(alias, value);

            Map<String, Object> event = new HashMap<>();
            event.put(strings[42], value);
            eventTracker.trackEvent(alias, EventType.CUSTOM, event);
            notifyEventObservers(alias, EventType.CUSTOM, event);
            requestSender.scheduleSend();
        }
    }

    /**
     * Track an event, counting it once.
     */
    public void trackCount(String alias) {
        if (stopped.get()) {
            return;
        }
        synchronized (this) {
            // A count adds 1.0 to the same sum that trackSummedValue adds to, and the record has
            // an empty argument map.
            metricsStore.addToSum(alias, 1.0);
            Map<String, Object> args = new HashMap<>();
            eventTracker.trackEvent(alias, EventType.CUSTOM, args);
            notifyEventObservers(alias, EventType.CUSTOM, args);
            requestSender.scheduleSend();
        }
    }


    /**
     * Track an event of the given type.
     */
    public void trackTypedEvent(String alias, EventType type, Map<String, Object> args) {
        if (stopped.get()) {
            return;
        }
        // The console log comes before the null check, so a null alias is logged before the
        // exception is thrown.
        if (ApptimizeRuntime.console != null) {
            ApptimizeRuntime.log(strings[38] + type + strings[39] +
                    (alias != null ? alias : strings[41]) + "");
        }

        if (alias == null) {
            throw new NullPointerException(strings[40]);
        }

        // events of types not permitted by the server are not sent up.
        if(allowedEventTypes == null) {
            // While the allowed list is unknown, the tracker is asked for it and the event is
            // still tracked. Once the list is known, types outside it are dropped before
            // observers, metrics or the tracker see them.
            eventTracker.requestAllowedEventTypes();
        } else if(!allowedEventTypes.contains(type)) {
            return;
        }

        // Observers are told outside the lock.
        notifyEventObservers(alias, type, args);

        synchronized (this) {
            // UNCOUNTED_EVENT and INTERNAL_EVENT are recorded but never counted. The sum key is
            // the type prefix followed by the built alias; CUSTOM has no prefix and keeps the
            // plain alias, the same key trackEvent uses. For example, ARGUMENT_EVENT is summed
            // under "3" followed by the name built from its arguments.
            if(type != EventType.UNCOUNTED_EVENT && type != EventType.INTERNAL_EVENT) {
                String args_to_alias = buildMetricAlias(alias, type, args);
                metricsStore.addToSum(type.getV3Prefix() + args_to_alias, 1.0);
            }
            eventTracker.trackEvent(alias, type, args);
            requestSender.scheduleSend();
        }
    }

    private static String buildMetricAlias(String inputString, EventType t, Map<String, Object> args) {
        // Only the two argument types build a name from their arguments; every other type keeps
        // the alias it was given. For argument types the alias itself is not used, and args must
        // not be null.
        if (t == EventType.ARGUMENT_EVENT || t == EventType.ARGUMENT_DETAIL_EVENT) {
            // The name is assembled from several argument entries, and a separator is added only
            // when text already precedes the part; when none of the checked keys is present,
            // nothing is appended.
            String output = "";
            if (args.containsKey(strings[13])) {
                output += args.get(strings[15]);
            }

            if (strings[14].equals(args.get(strings[21]))) {
                if (args.containsKey(strings[8])) {
                    if (output.length() > 0) {
                        output += strings[11];
                    }
                    output += args.get(strings[10]);
                }
            } else if (strings[17].equals(args.get(strings[16]))) {
                if (args.containsKey(strings[12])) {
                    if (output.length() > 0) {
                        output += strings[18];
                    }
                    output += args.get(strings[19]);
                }
            }

            // The last part is appended only when its key is present, with a separator only if the
            // name already has text.
            if (!args.containsKey(strings[9])) {
                return output;
            }
            if (output.length() > 0) {
                output += strings[22] + args.get(strings[20]) + "";
            } else {
                output += args.get(strings[23]);
            }

            return output;
        }
        return inputString;
    }

    /**
     * Track an event with arguments.
     */
    public void trackEventWithArgs(String alias, Map<String, Object> args) {
        if (stopped.get()) {
            return;
        }
        // This path records an ARGUMENT_EVENT without adding to any sum, notifying observers or
        // checking the allowed types.
        eventTracker.trackEventArgs(alias, args);
        requestSender.scheduleSend();
    }

    /**
     * Track a generic event.
     */
    public void trackEvent(String alias) {
        if (stopped.get()) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        // Here observers are told before the lock is taken, unlike trackCount and
        // trackSummedValue, which notify inside it.
        notifyEventObservers(alias, EventType.CUSTOM, args);
        synchronized (this) {
            metricsStore.addToSum(alias, 1.0);
            eventTracker.trackEvent(alias, EventType.CUSTOM, args);
            requestSender.scheduleSend();
        }
    }

    /**
     * Track a numeric event.
     */
    public void trackValue(String alias, double value) {
        if (stopped.get()) {
            return;
        }
        synchronized (this) {
            // Unlike trackSummedValue, this calls setDouble rather than addToSum, and the record
            // carries the value under a different argument key.
            metricsStore.setDouble(alias, value);

            Map<String, Object> event = new HashMap<>();
            event.put(strings[81], value);
            eventTracker.trackEvent(alias, EventType.CUSTOM, event);
            notifyEventObservers(alias, EventType.CUSTOM, event);
            requestSender.scheduleSend();
        }
    }

    /**
     * Directly uploads the current session data to the server.
     */
    public void uploadNow() {
        if (stopped.get()) {
            return;
        }
        final List endpoints;
        final ConfigSnapshot fetchConfig;
        final Map<String, Object> userMeta;
        final Map<String, Object> userAtt;
        final long configTimeNumber;
        final List<JSONObject> pendingEvents;
        final ExperimentState lastState;
        // The state, metrics snapshot, metadata, sequence number, pending records and endpoints
        // are all read during one hold of the lock.
        synchronized (this) {
            lastState = experimentFetcher.getState();
            if (lastState == null) {
                Log2.info(TAG, strings[5]);
                return;
            }
            fetchConfig = metricsStore.snapshot();
            userMeta = metadataStore.getUserMetadata();
            userAtt = metadataStore.getUserAttributes();
            configTimeNumber = metricsStore.getCurrentSequence();
            // getPendingEvents first flushes the tracker's buffer into storage, so the list
            // includes buffered records; event keys of disallowed types are then removed from it
            // in place.
            pendingEvents = eventTracker.getPendingEvents();
            filterAllowedEvents(pendingEvents);
            endpoints = lastState.getPayload().getEndpoints();
            if (endpoints == null || endpoints.size() == 0) {
                Log2.info(TAG, strings[4]);
                return;
            }
        }

        // Made outside the lock because it makes a blocking network call
        final HttpURLConnection conn = requestSender.upload(endpoints, lastState, fetchConfig, userMeta, userAtt, configTimeNumber, pendingEvents, getFetchResult());
        // A null connection leaves the metrics and the stored records as they were; only a
        // returned connection marks the snapshot uploaded and tells the tracker which records went
        // up.
        if (conn != null) {
            metricsStore.markUploaded(fetchConfig);
            eventTracker.onUploaded(pendingEvents, conn);
        }
    }

    /**
     * Apply allowed list of events which the backend expects.
     * @param eventsToReport a list of sessions that should contain only events that the backend expects.
     */
    protected void filterAllowedEvents(List<JSONObject> eventsToReport) {
        for (JSONObject report : eventsToReport) {
            // Each report's events object is pruned in place, and the first character of each key
            // is looked up as a type prefix.
            JSONObject events = report.optJSONObject(strings[77]);
            if (events != null) {
                Iterator<String> keys = events.keys();
                while (keys.hasNext()) {
                    String eventKey = keys.next();
                    eventKey = eventKey.substring(0, 1);
                    EventType type = SerializableEvent.typeByPrefix.get(eventKey);
                    // Keys whose prefix maps to no type are kept, and nothing is removed while the
                    // allowed list is still unknown; removal goes through the keys iterator.
                    if(type != null && allowedEventTypes != null && !allowedEventTypes.contains(type)) {
                        keys.remove();
                    }
                }
            }
        }
    }

    public synchronized void stop() {
        // The compare-and-set makes only the first call stop the tracker, the metrics store and
        // the sender; later calls do nothing.
        if(stopped.compareAndSet(false, true)) {
            eventTracker.stop();
            metricsStore.stop();
            requestSender.stop();
        }
    }

    public List<ExperimentInfo> getExperimentInfos() {
        if (stopped.get()) {
            return new ArrayList<>();
        }
        // A new empty list is returned when stopped or when there is no fetch result.
        FetchResult fr = experimentFetcher.getFetchResult();
        if (fr == null) {
            return new ArrayList<>();
        }
        return fr.getExperimentInfos();
    }

    public ExperimentState getExperimentState() {
        return experimentFetcher.getState();
    }

    public synchronized void setUserMetadata(Map<String, Object> userMetaData) {
        updateMetadata(MetadataKey.USER_METADATA, userMetaData);
    }

    public synchronized Object getMetadata(MetadataKey keyType, String key) {
        return metadataStore.get(keyType, key);
    }

    public synchronized void setMetadata(MetadataKey keyType, final String key, final Object value) {
        updateMetadata(keyType, new MetadataEntry(this, key, value));
    }

    public synchronized void updateMetadata(MetadataKey keyType, Map<String, Object> md) {
        if (stopped.get()) {
            return;
        }
        // A change always leads on to a refetch, and an unchanged update still refetches when its
        // map was not empty; VARIANT_IDS never refetches. For example, storing the same non-empty
        // user metadata again still calls onMetadataChanged.
        boolean needRefresh = metadataStore.update(keyType, md);

        // variant ids never trigger a refresh
        if ((!needRefresh && md.isEmpty()) || keyType == MetadataKey.VARIANT_IDS) {
            return;
        }
        onMetadataChanged(strings[79]);
    }

    public synchronized void clearMetadata(MetadataKey keyType) {
        clearMetadataKeys(Arrays.asList(new MetadataKey[]{keyType}));
    }

    public synchronized void clearMetadataKeys(List<MetadataKey> keyTypeList) {
        if (stopped.get()) {
            return;
        }
        for(MetadataKey keyType: keyTypeList) {
            metadataStore.clear(keyType);
        }
        // onMetadataChanged runs once after all keys are cleared, even for an empty list.
        onMetadataChanged(strings[78]);
    }

    private synchronized void onMetadataChanged(String endpoint) {
        // A refetch follows a metadata change only when the stored state holds ExperimentData;
        // without state, or with another payload kind, the change stays local.
        ExperimentState experimentState = experimentFetcher.getState();

        // no experiment data, or local experiment data. dont do anything.
        if ((experimentState == null) || !(experimentState.getPayload() instanceof ExperimentData)) {
            return;
        }

        fetch(new MetadataChangeTask(this, endpoint));
    }

    private List<ExperimentFilter> findActiveFilters(List<String> endpoints) {
        List<ExperimentFilter> matchingFilters = new ArrayList<>();
        // Inactive filters are skipped, and an active filter is added once, on the first endpoint
        // that matches.
        for (ExperimentFilter filter : filters) {
            if (filter.isActive()) {
                for (String endpoint : endpoints) {
                    if (endpoint.contentEquals(filter.getEndpoint())) {
                        matchingFilters.add(filter);
                        break;
                    }
                }
            }
        }
        return matchingFilters;
    }

    /**
     * If there are any active filters, update the values registered within those filters
     * with information from the given test.
     *
     * @param v the test record that is being enrolled in
     */
    public synchronized void updateFilters(ExperimentRecord v) {
        // The filters to update are the active ones whose endpoint appears in the session
        // settings' filter endpoints.
        List<ExperimentFilter> matchingFilters = findActiveFilters(sessionConfig.getSettings().getFilterEndpoints());
        if (matchingFilters.isEmpty()) {
            return;
        }

        String key = v.getTestName();
        String value = v.getVariantName();

        // Both the test name and the variant name must be non-empty; TextUtils.isEmpty also treats
        // null as empty.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        String metadataKey = strings[50];
        Map<String,String> md = new HashMap<>();
        md.put(strings[47], v.getTestName());
        md.put(strings[49], v.getVariantName());
        md.put(strings[46], key + "" + value);

        // The second value lists every test the user has participated in, taken from the possibly
        // cached test info; both values go to each matching filter.
        Map<String, ApptimizeTestInfo> testInfos = getTestInfo();
        List<String> variants = new ArrayList<>();
        for (String st : testInfos.keySet()) {
            ApptimizeTestInfo info = testInfos.get(st);
            if (info.userHasParticipated()) {
                variants.add(info.getTestName() + "" + info.getEnrolledVariantName());
            }
        }
        String[] testAndVariantName = variants.toArray(new String[variants.size()]);

        for (ExperimentFilter filter : matchingFilters) {
            filter.putValue(strings[48], md);
            filter.putValue(strings[45], testAndVariantName);
        }

    }

    private ApptimizeTestInfo createTestInfo(final ExperimentRecord erd) {
        final Long cid = erd.getId();

        Date activationDate = null;
        // The dates stay null when the record has no start time or no enrollment time was stored
        // for it.
        if (erd.getStartTime() != null) {
            activationDate = AppUtils.toDate(erd.getStartTime());
        }

        Date enrollmentDate = null;
        Map<Long, Long> enrollments = enrollmentStore.getEnrollmentTimes();
        if (enrollments.containsKey(cid)) {
            enrollmentDate = AppUtils.toDate(enrollments.get(cid));
        }

        String metadataKey = "" + cid + "" + erd.getCycle();
        // The server variant id is read from the VARIANT_IDS entry that recordVariantMetadata
        // stores for this block and cycle, and falls back to 0.
        Integer serverVariantId = (Integer) metadataStore.get(MetadataKey.VARIANT_IDS, metadataKey);
        if (serverVariantId == null) {
            // Make sure ApptimizeTestInfo has a non-null integer
            serverVariantId = 0;
        }

        return new ApptimizeTestInfo(erd.getTestName(), erd.getTestId(), erd.getTestLabel(), erd.getVariantName(), cid, activationDate, enrollmentDate, enrollmentStore.hasParticipated(cid), erd.getCycle(), erd.getVariantId(),
                serverVariantId, getUserId(), getAppKey());
    }

    /**
     * returns a map of enrolled test names in the app and the variants the user is enrolled in.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        // A cached map is returned as is; otherwise one is built and cached. Without state, or
        // with a payload that is not ExperimentData, an empty map is returned and nothing is
        // cached.
        Map<String, ApptimizeTestInfo> cachedResults = testInfoCache.get();
        if (cachedResults != null) {
            Log2.verbose(TAG, strings[57]);
            return cachedResults;
        }
        Map<String, ApptimizeTestInfo> running = new HashMap<>();

        ExperimentState experimentState = experimentFetcher.getState();

        if (experimentState == null) {
            // we don't have experiment data
            return Collections.unmodifiableMap(running);
        }

        ExperimentPayload payload = experimentState.getPayload();

        if (!(payload instanceof ExperimentData)) {
            return Collections.unmodifiableMap(running);
        }

        ExperimentData experimentData = (ExperimentData) payload;
        // The map is keyed by test name, so two enrolled ids with the same test name keep only the
        // later one; ids without a record are logged and skipped.
        for (Long testId : getEnrolledTestIds()) {
            ExperimentRecord test = experimentData.findRecord(testId);
            if (test == null) {
                Log2.error(TAG, strings[59] + testId + strings[56]);
                continue;
            }
            running.put(test.getTestName(), createTestInfo(test));
        }
        Log2.verbose(TAG, strings[58]);
        // The built map goes to ConditionValidator.publish together with the cache reference, and
        // its return value is what callers get.
        return ConditionValidator.publish(testInfoCache, Collections.unmodifiableMap(running));
    }

    /**
     * Returns a map of app variable names to instant update / winner information,
     * for updates that have at least one variable or group present in local code.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> cachedResult = instantUpdateCache.get();
        if (cachedResult != null) {
            Log2.verbose(TAG, strings[43]);
            return cachedResult;
        }
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> running = new HashMap<>();

        ExperimentState experimentState = experimentFetcher.getState();

        if (experimentState == null) {
            // we don't have experiment data
            return Collections.unmodifiableMap(running);
        }

        // Both the stored state and a fetch result are needed; missing either gives an empty,
        // uncached map.
        FetchResult fetchResult = experimentFetcher.getFetchResult();

        if (fetchResult == null) {
            // we don't have experiment data
            return Collections.unmodifiableMap(running);
        }

        ExperimentPayload payload = experimentState.getPayload();

        if (!(payload instanceof ExperimentData)) {
            return Collections.unmodifiableMap(running);
        }

        ExperimentData experimentData = (ExperimentData) payload;

        // Get variables in local code
        Collection<VariableValue> currentVariables = fetchResult.getLocalVariables().values();
        List<ExperimentInfo> localExperimentInfos = fetchResult.getExperimentInfos();

        // Walk all instant updates & winners.
        List<InstantUpdateRecord> allInstantUpdates = experimentData.getInstantUpdates();
        // An update is included when one of its variables is a VariableValue found among the local
        // variables, or a GroupVariable whose info is among the local experiment infos; contains
        // compares with equals. Updates without variables are skipped.
        for(InstantUpdateRecord instantUpdate : allInstantUpdates) {
            List<ConfigConstants> matchingVariables = instantUpdate.getVariables();
            if (matchingVariables == null) {
                continue;
            }
            for (ConfigConstants instantUpdateOrWinnerVar : matchingVariables) {
                if ((instantUpdateOrWinnerVar instanceof VariableValue && currentVariables.contains(instantUpdateOrWinnerVar))
                        || (instantUpdateOrWinnerVar instanceof GroupVariable &&
                        localExperimentInfos.contains(((GroupVariable) instantUpdateOrWinnerVar).getInfo()))) {
                    // Local code has this variable or group, record for mapping
                    String instantUpdateEndpoint = instantUpdate.getVariableName();

                    // Entries are keyed by the update's variable name, so a later update with the
                    // same name replaces an earlier one. The winner fields are filled only for
                    // winners, and the update fields only for instant updates.
                    running.put(instantUpdateEndpoint,
                            new ApptimizeInstantUpdateOrWinnerInfo(
                                    (instantUpdate.isWinner() ? InstantUpdateType.WINNER : InstantUpdateType.INSTANT_UPDATE),
                                    (instantUpdate.isWinner() ? instantUpdate.getWinningValue() : null),
                                    (instantUpdate.isWinner() ? instantUpdate.getVariableName() : null),
                                    (instantUpdate.isInstantUpdate() ? instantUpdate.getUpdateValue() : null),
                                    (instantUpdate.isInstantUpdate() ? instantUpdate.getVariableName() : null),
                                    instantUpdate.getDeclaredValue(),
                                    instantUpdate.getValueType(),
                                    getUserId(), getAppKey()));
                    // One match is enough, and the rest of this update's variables are not
                    // checked.
                    break;
                }
            }
        }

        Log2.verbose(TAG, strings[44]);
        return ConditionValidator.publish(instantUpdateCache, Collections.unmodifiableMap(running));
    }

    /**
     * Returns a map keyed by test IDs of experiment details
     * @return Experiment detail map
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        // This map is not cached; each call builds a fresh map with one unmodifiable entry per
        // record, keyed by record id.
        Map<Long, Map<String, Object>> running = new HashMap<>();

        ExperimentState experimentState = experimentFetcher.getState();

        if (experimentState == null) {
            // we don't have experiment data
            return Collections.unmodifiableMap(running);
        }

        ExperimentPayload payload = experimentState.getPayload();

        if (!(payload instanceof ExperimentData)) {
            return Collections.unmodifiableMap(running);
        }

        ExperimentData data = (ExperimentData) payload;

        for(ExperimentRecord record : data.getRecords()) {
            Map<String, Object> runningRecord = new HashMap<>();
            runningRecord.put(strings[34], record.getId());
            runningRecord.put(strings[35], record.getVariantName());
            runningRecord.put(strings[36], record.getTestId());
            runningRecord.put(strings[33], record.getTestName());
            running.put(record.getId(), Collections.unmodifiableMap(runningRecord));
        }

        return Collections.unmodifiableMap(running);
    }

    public synchronized void setUserId(final String userId) {
        // Nothing happens when ConditionValidator.areEqual judges the new id equal to the current
        // one.
        if(!ConditionValidator.areEqual(this.userId, userId)) {
            // Unenrollment is reported against the old fetch result before the tracker, the
            // session token and the metadata change.
            unenrollForUserChange(experimentFetcher.getFetchResult()); // check data against previous FetchResult
            clearCaches();
            this.userId = userId;
            eventTracker.setUserId(userId);
            experimentFetcher.setSessionToken(userId);

            // user-scoped metadata is cleared when the user id changes
            clearMetadataKeys(Arrays.asList(new MetadataKey[]{MetadataKey.USER_METADATA, MetadataKey.USER_ATTRIBUTES, MetadataKey.CUSTOM_ATTRIBUTES, MetadataKey.USER_STATE, MetadataKey.USER_PREFERENCES}));

            // After the user-scoped metadata is cleared, which can itself start a fetch, the
            // current result is compared against no previous result.
            compareFetchResults(null, experimentFetcher.getFetchResult());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener.set(listener);
    }

    public void setOnTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener.set(listener);
    }

    public void setOnTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener.set(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    public void addMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
    }

    public void removeMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.remove(listener);
    }

    /**
     * Reads the fetcher's enrolled ids, which can differ from the enrolledTestIds field that this
     * class changes and saves.
     */
    final synchronized Set<Long> getEnrolledTestIds() {
        return experimentFetcher.getEnrolledTestIds();
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    public FetchResult getFetchResult() {
        return experimentFetcher.getFetchResult();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(metadataStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getAllMetadata() {
        return metadataStore.getAllValues();
    }

    public synchronized Map<String,Object> getMetadataByType(MetadataKeyType keyType) {
        return metadataStore.getByType(keyType);
    }

    public synchronized Map<String, Object> getMetadataMap(MetadataKey keyType) {
         return metadataStore.getAll(keyType);
    }

    public synchronized Map<String, Boolean> getServiceFlags() {
        return Collections.unmodifiableMap(services.getFlags());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(settingsSource.getTags());
    }

    /**
     * Static, so a MetadataStore can be read without a controller.
     */
    public static Map<String, Object> readMetadataMap(MetadataStore store, MetadataKey keyType) {
        return store.getAll(keyType);
    }

    /**
     * Clear caches
     */
    private void clearCaches() {
        // Only the two lazily built maps are reset; getExperimentDetails is never cached.
        Log2.verbose(TAG, strings[32]);
        testInfoCache.set(null);
        instantUpdateCache.set(null);
    }

    /**
     * Messages, keys and names used throughout the class are looked up here by fixed index, so the
     * order of the entries matters.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // The output array has a fixed size of 82, so the encoded array needs at least that many
        // entries or the loop throws ArrayIndexOutOfBoundsException.
        String[] ss = new String[82];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = decode(encoded[i]);
        }
        strings = ss;
    }

    // Strings are stored masked with a repeating five-character XOR key
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 57;
                    break;
            }
            // XOR with the same key value restores the original character, so each character is
            // mapped back by its position's key.
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(cs).intern();
    }
}
