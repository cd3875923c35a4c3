/*
 * Keeps the latest evaluated experiment result and moves payloads through download and upload
 * pipelines built over the extra fetch sources. A request goes from requestUpdate to applyRequest,
 * which either stores the state at once or starts runDownload with a MetaDataCallback.
 * applyIfNewer and prepareAndApply are the package-level ways to apply a payload: prepareAndApply
 * evaluates the targeting rules, and updateConfig swaps the new FetchResult in, queues a listener
 * notice and may record it to the remote logger. The shared state is held in atomics: currentState
 * chooses between the initial and default stores, currentConfig holds the result, and refCount
 * drives trackUsage. Many methods lock on the instance, while reads such as getFetchResult need no
 * lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the current configuration state and its refresh pipeline.
 * <p/>
 * Call requestUpdate() to apply new experiment data.
 * Call loadState() to recompute from the stored state.
 * Call getFetchResult() to read the current result.
 * Call addListener() to be notified when the config changes.
 */
public class ConfigStateManager implements LifecycleCallbacks {
    static final String logTag = ConfigStateManager.class.getSimpleName();

    private final AppContext appContext;
    // Final fields ensure safe publication to other threads without synchronization.
    private final StateStore initialState;
    /**
     * Fallback store. If it already holds state at construction, it becomes current, and
     * storeLocalExperiments, trackUsage and revertState switch between it and initialState.
     */
    private final StateStore defaultState;
    /**
     * Receives each payload's flags in prepareAndApply and supplies the service flags added to the
     * evaluation context.
     */
    private final ServiceLocator recorder;
    /**
     * Every download or upload pipeline is built over this list, wrapped anew as a ListNode on
     * each run.
     */
    private final List<ExtraFetchSource> sources;
    /**
     * Receives the collector's results once per prepareAndApply, before the new result is swapped
     * in.
     */
    private final SessionConfig flusher;
    /**
     * Null until the first updateConfig or restoreConfig; getSequenceNumber and getEnrolledTestIds
     * both handle that null.
     */
    private final AtomicReference<FetchResult> currentConfig = new AtomicReference<FetchResult>();
    /**
     * Supplies the groups merged into the evaluation context in prepareAndApply.
     */
    private final GroupsProvider timeSource;
    /**
     * Null when building it fails in the constructor; remote recording is skipped whenever it is
     * null or inactive.
     */
    private final RemoteLogger remoteHandler;
    /**
     * Read at each prepareAndApply and passed to buildPipeline, so a token set later takes effect
     * on the next evaluation.
     */
    private final AtomicReference<String> sessionToken = new AtomicReference<String>(null);
    /**
     * Counts the trackUsage calls made while defaultState is current; storeLocalExperiments sets
     * it back to zero.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * A copy-on-write list, so listeners can be added while another thread iterates over it.
     */
    final List<ResultListener> listeners = new CopyOnWriteArrayList<ResultListener>();
    /**
     * The store in use; it starts as initialState, and hasCustomState compares against that by
     * identity.
     */
    private final AtomicReference<StateStore> currentState = new AtomicReference<StateStore>();
    /**
     * Holds the userId constructor argument and is passed to buildPipeline as its user id.
     */
    private final String namespace;
    /**
     * Holds the appVersion argument and becomes the first field of every ExperimentState built
     * here.
     */
    private final String clientId;

    /**
     * Stores the collaborators, may switch to defaultState, then builds the remote logger; a
     * failure to build it is logged and leaves remoteHandler null.
     */
    public ConfigStateManager(AppContext context, StateStore initial, StateStore defaultState,
                          List<ExtraFetchSource> sources, final SessionConfig flusher, ServiceLocator recorder, String userId, String initialSessionToken,
                          String appVersion, GroupsProvider timeSource) {
        this.initialState = initial;
        this.defaultState = defaultState;
        // Set first so the reference is never empty, even when the defaultState check below leaves
        // it unchanged.
        this.currentState.set(initial);

        this.sources = sources;

        this.flusher = flusher;
        this.recorder = recorder;
        this.namespace = userId;

        this.clientId = appVersion;
        this.appContext = context;
        this.timeSource = timeSource;

        setSessionToken(initialSessionToken);

        StateStore defaultStore = defaultState;
        // Only a default store that already holds state replaces initialState as current;
        // swapState installs defaultState, and the store it returns is activated.
        if (defaultStore.getState() != null) {
            StateStore old = ConditionValidator.<StateStore>swapState(this.currentState, defaultState);
            old.activate();
        }

        // Stays null if the reflective lookup below throws.
        RemoteLogger handler = null;
        try {
            handler = new RemoteLoggerBuilder(this)
                    .register(messages[8], ConfigStateManager.class.getDeclaredMethod("",
                            Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(messages[9], ConfigStateManager.class.getDeclaredMethod(""))
                    .build(context.getWorker());
        } catch (NoSuchMethodException e) {
            Log2.info(logTag, messages[10], e);
        }
        this.remoteHandler = handler;
    }


    /**
     * Returns 0 while the worker is inactive. Otherwise it builds an Adler32 checksum fed first
     * with the hash of the active keys, then with the hash of the removed keys. When no result
     * exists yet, both hashes come from empty sets.
     */
    @Override
    public synchronized long getSequenceNumber() {
        if (!appContext.getWorker().isActive()) {
            return 0;
        }

        Adler32 checksum = new Adler32();
        Set<Long> currentEnrollments = new HashSet<Long>();
        Set<String> currentUnenrollments = new HashSet<String>();

        FetchResult result = currentConfig.get();
        if (result != null) {
            currentEnrollments = result.getActiveKeys();
            currentUnenrollments = result.getRemovedKeys();
        }

        ChecksumUtils.update(checksum, ChecksumUtils.hashOf(currentEnrollments));
        ChecksumUtils.update(checksum, ChecksumUtils.hashOf(currentUnenrollments));

        return checksum.getValue();
    }

    // No-op but makes this class conform to the LifecycleCallbacks interface
    @Override
    public void start() {
    }

    /**
     * Empty, like start and notifySaved.
     */
    @Override
    public void pause() {
    }

    // No-op but makes this class conform to the LifecycleCallbacks interface
    @Override
    public void notifySaved() {
    }

    /**
     * While initialState is current, the request goes through applyRequest with no forced
     * download. Otherwise a new ExperimentState marked false is only stored into initialState, and
     * continuation runs at once without any pipeline.
     */
    public synchronized void requestUpdate(ExperimentData data, String extra, String extra2, ConfigSnapshot snapshot, Set<Long> ids, boolean forceUpdate,
                                           EvaluationContext values, BatchCallback continuation) {
        if (!hasCustomState()) {
            applyRequest(data, extra, extra2, false, snapshot, ids, forceUpdate, values, continuation);
        } else {
            ExperimentState current = new ExperimentState(clientId,
                    extra, extra2, this.appContext.getPlatform().getDeviceId(), this.appContext.getPlatform().getAppKey(), data,
                    ids, ConditionValidator.currentTimestamp(), false);
            initialState.store(current);
            continuation.proceed();
        }
    }

    /**
     * Lock-free read that returns null until a result has been published.
     */
    public FetchResult getFetchResult() {
        return currentConfig.get();
    }

    /**
     * Re-runs the upload pipeline over the current store's payload, passing an UploadStep that
     * carries everything needed to reapply it. With no stored state, it logs an error and calls
     * onDone directly so the chain still continues.
     */
    public synchronized void loadState(ConfigSnapshot snapshot, Set<Long> ids, boolean forceUpdate, EvaluationContext values, final BatchCallback onDone) {
        final StateStore store = currentState.get();
        ExperimentState current = store.getState();
        if (current != null) {
            final ExperimentPayload stored = current.getPayload();
            runUpload(stored, new UploadStep(ConfigStateManager.this, stored, store, snapshot, current, ids, forceUpdate, values, onDone));
        } else {
            Log2.error(logTag, messages[2]);
            onDone.proceed();
        }
    }

    /**
     * Applies the update through prepareAndApply when the target has no state or its stored
     * version is not greater. Equal versions apply: with stored version 5, an update at 5 applies
     * and one at 4 is skipped. The update must be an ExperimentData, or the cast throws
     * ClassCastException.
     */
    synchronized void applyIfNewer(StateStore target, ExperimentPayload update,
                                           ConfigSnapshot snapshot, ExperimentState snapshotToStore, Set<Long> ids, boolean forceUpdate,
                                           EvaluationContext values) {
        ExperimentState current = target.getState();
        if (current == null || current.getPayload().getVersion() <= update.getVersion()) {
            prepareAndApply((ExperimentData) update, snapshot, snapshotToStore, ids, forceUpdate, values);
        }
    }

    /**
     * An atomic set, so no lock is needed; the value is picked up by the next prepareAndApply.
     */
    public void setSessionToken(String token) {
        sessionToken.set(token);
    }

    /**
     * Wraps the remaining sources, the final callback, the pipeline kind and the payload in one
     * PipelineStage; runDownload and runUpload call proceed on it immediately.
     */
    static BatchCallback createPipeline(PipelineType usage, ExperimentPayload experiments, ListNode<ExtraFetchSource> sources, BatchCallback onDone) {
        return new PipelineStage(sources, onDone, usage, experiments);
    }

    /**
     * The two runners differ only in the PipelineType they pass.
     */
    private void runDownload(ExperimentPayload experiments, BatchCallback onDone) {
        createPipeline(PipelineType.DOWNLOAD, experiments, ListNode.fromList(sources), onDone).proceed();
    }

    private void runUpload(ExperimentPayload experiments, BatchCallback onDone) {
        createPipeline(PipelineType.UPLOAD, experiments, ListNode.fromList(sources), onDone).proceed();
    }


    /**
     * Acts only when usage tracking is on and defaultState is current. The first counted call
     * activates defaultState, and the second reverts to initialState. After that hasCustomState is
     * false, so later calls return early until storeLocalExperiments makes defaultState current
     * again and zeroes the count. The atomic increment gives concurrent calls distinct counts
     * without a lock.
     */
    void trackUsage() {
        if (!this.appContext.getSettings().isUsageTrackingEnabled() || !hasCustomState()) {
            return;
        }
        StateStore target = currentState.get();
        if (target != defaultState) {
            return;
        }

        int cnt = refCount.incrementAndGet();
        if (cnt == 1) {
            // Activate the default state
            defaultState.activate();
        } else if (cnt == 2) {
            // Switch back to the initial state
            revertState();
        }
    }


    /**
     * Zeroes refCount and makes defaultState current, then activates and resets the store that
     * swapState returns.
     */
    public synchronized void storeLocalExperiments(ExperimentData data) {
        refCount.set(0);
        Log2.debug(logTag, messages[11]);

        StateStore target = ConditionValidator.<StateStore>swapState(currentState, defaultState);
        target.activate();
        target.reset();
    }


    /**
     * Activates defaultState before making initialState current again.
     */
    public synchronized void revertState() {
        defaultState.activate();
        ConditionValidator.<StateStore>swapState(currentState, initialState);
    }

    /**
     * Builds a fresh ExperimentState marked true and compares it with the current store's state.
     * If updatePayload is set or needsUpdate says so, the download pipeline starts, with a
     * MetaDataCallback carrying the payload version. Otherwise the state is simply stored and
     * onDone runs at once.
     */
    synchronized void applyRequest(ExperimentData data, String extra, String extra2, boolean updatePayload, ConfigSnapshot snapshot, Set<Long> ids, boolean forceUpdate,
                                   EvaluationContext values, BatchCallback onDone) {
        final StateStore store = currentState.get();
        ExperimentState before = store.getState();
        final ExperimentState current = new ExperimentState(clientId,
                extra, extra2, this.appContext.getPlatform().getDeviceId(), this.appContext.getPlatform().getAppKey(), data,
                ids, ConditionValidator.currentTimestamp(), true);

        if (updatePayload || needsUpdate(before, current)) {
            int version = data.getVersion();
            MetaDataCallback normal = new MetaDataCallback(this, store, version, onDone, current, data, snapshot, ids, forceUpdate, values);
            runDownload(data, normal);
        } else {
            store.store(current);
            onDone.proceed();
        }
    }

    /**
     * Turns each value into its JSON object and then into a plain map under the same key; a
     * JSONException from any value aborts the whole copy.
     */
    private static Map<String, Map<Object, Object>> serializeMap(Map<String, VariableValue> original) throws JSONException {
        Map<String, Map<Object, Object>> copy = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, VariableValue> entry : original.entrySet()) {
            copy.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return copy;
    }

    /**
     * Inverse of serializeMap. A parsed value that is not a VariableValue raises
     * ClassCastException, which is rethrown as JSONException so that restoreConfig's handler
     * catches it.
     */
    private Map<String, VariableValue> deserializeMap(Map<String, Map<Object, Object>> original) throws JSONException {
        Map<String, VariableValue> copy = new HashMap<String, VariableValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : original.entrySet()) {
            try {
                JSONObject js = JsonUtils.toJsonObject(entry.getValue());
                VariableValue val = (VariableValue) ConfigConstants.fromJson(js, this.appContext);
                copy.put(entry.getKey(), val);
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return copy;
    }

    // Rebuilds the current result from the map and list form sent to the remote handler.
    private synchronized void restoreConfig(
            Map<Object, Object> experimentsWrapper,
            Map<String, Map<Object, Object>> activeWrapper,
            Map<String, Map<Object, Object>> pendingWrapper,
            Map<String, Long> participations,
            Set<Long> active,
            Set<String> pending,
            List<Object> experiments) {

        // The new result is installed only after every argument has parsed, so any failure leaves
        // the previous result in place and is only logged and reported.
        try {
            JSONObject js = JsonUtils.toJsonObject(experimentsWrapper);
            ExperimentState initial = ExperimentState.parse(js, this.appContext);

            // convert each active and pending variable back from its map form
            Map<String, VariableValue> activeMap = deserializeMap(activeWrapper);
            Map<String, VariableValue> pendingMap = deserializeMap(pendingWrapper);

            List<ExperimentInfo> experimentInfos = ExperimentInfo.parseList(
                    JsonUtils.toJsonArray(experiments));

            FetchResult newResult = new FetchResult(
                    initial,
                    activeMap,
                    pendingMap,
                    participations,
                    active,
                    pending,
                    experimentInfos
            );

            // First update the result
            FetchResult old = currentConfig.getAndSet(newResult);

            // Then notify listeners
            dispatchChange(old, newResult, ChangeKind.RESTORED);
        } catch (JSONException e) {
            Log2.error(logTag, messages[1], e);
            appContext.getErrorReporter().report(ReportKind.STATE_ERROR, e);
        } catch (ConfigException e) {
            Log2.error(logTag, messages[0], e);
            appContext.getErrorReporter().report(ReportKind.STATE_ERROR, e);
        }
    }


    /**
     * Installs the new result and queues an UPDATED change before recording anything remotely, so
     * a serialization failure below cannot undo the swap. The recorded arguments follow
     * restoreConfig's parameter order, and the sequence number is computed after the swap.
     */
    private synchronized void updateConfig(
            ExperimentState initial,
            Map<String, VariableValue> activeVars,
            Map<String, VariableValue> pendingVars,
            Map<String, Long> participations,
            Set<Long> active,
            Set<String> pending,
            List<ExperimentInfo> experiments) {

        FetchResult newConfig = new FetchResult(
                initial,
                activeVars,
                pendingVars,
                participations,
                active,
                pending,
                experiments
        );

        FetchResult oldConfig = currentConfig.getAndSet(newConfig);

        dispatchChange(oldConfig, newConfig, ChangeKind.UPDATED);

        if (remoteHandler == null || !remoteHandler.isActive()) {
            return;
        }

        try {
            Map<Object, Object> experimentVariables = JsonUtils.toMap(initial.toJson());

            remoteHandler.record(messages[3], getSequenceNumber(), experimentVariables,
                    serializeMap(activeVars), serializeMap(pendingVars),
                    participations, active,
                    pending, JsonUtils.toList(ExperimentInfo.toJsonArray(experiments)));
        } catch (JSONException e) {
            Log2.error(logTag, messages[4], e);
            appContext.getErrorReporter().report(ReportKind.STATE_ERROR, e);
        }
    }

    /**
     * Core evaluation. Before any rule is checked, the context gains the recorder's flags, the
     * groups and the payload version. Pending variables come from the simple pipeline only when
     * ids is empty or forceUpdate is set. Active variables, active ids and used event-log entries
     * come from buildPipeline.
     */
    synchronized void prepareAndApply(ExperimentData data, ConfigSnapshot snapshot, ExperimentState snapshotToStore, Set<Long> ids, boolean forceUpdate, EvaluationContext values) {
        // Copied so that the entries appended below leave the snapshot's own list untouched.
        List<TestEntry> serverMessages = new ArrayList<TestEntry>(snapshot.getTests());
        Map<Long, TestEntry> currentValues = snapshot.getEventLog();

        recorder.record(data.getFlags(), values);
        EvaluationContext converted = values.withServiceFlags(recorder.getFlags()).withGroups(timeSource.getGroups())
                .withVersion(data.getVersion());
        Map<String, Long> participations = new HashMap<String, Long>();
        Map<String, VariableValue> activeVars = new HashMap<String, VariableValue>();
        Map<String, VariableValue> pendingVars = new HashMap<String, VariableValue>();
        Map<Long, TestEntry> usedValues = new HashMap<Long, TestEntry>();
        Set<Long> active = new HashSet<Long>();
        Set<String> unenrollments = new HashSet<String>();
        List<ExperimentInfo> activeExperiments = new ArrayList<ExperimentInfo>();
        ValueCollector collector = ValueCollector.create();
        // True when the payload's own targeting conditions do not all match; a null list matches,
        // so hoisted is then false. A hoisted payload blocks rules that qualify only through their
        // all-conditions.
        boolean hoisted = !allMatch(data.getTargetingConditions(), converted);
        if (ids.isEmpty() || forceUpdate) {
            buildSimplePipeline(data, pendingVars, participations, activeExperiments, converted, appContext);
        }
        // These keys become the pending set of the new result.
        Set<String> allKeys = collectKeys(data, ids, converted);
        buildPipeline(data, currentValues, usedValues, activeVars, active, participations, activeExperiments,
                collector, ids, converted, namespace, sessionToken.get(), appContext);
        // A rule joins the active experiments if any of its any-conditions holds, or else if all
        // of its all-conditions hold and hoisted is false. For example, empty any-conditions give
        // false and a null all-conditions list gives true, so such a rule is added only when
        // hoisted is false.
        for (ExperimentRule rule : data.getRules()) {
            boolean active1 = match(rule.getAnyConditions(), converted);
            boolean active2 = !active1 && allMatch(rule.getAllConditions(), converted) && !hoisted;
            if (active1 || active2) {
                activeExperiments.add(rule.getInfo());
            }
        }
        // Event-log entries the pipeline did not use are carried forward into the next snapshot's
        // test list.
        for (Map.Entry<Long, TestEntry> entry : currentValues.entrySet()) {
            if (!usedValues.containsKey(entry.getKey())) {
                serverMessages.add(entry.getValue());
            }
        }
        // Collected values are flushed before the result is swapped and published.
        flusher.flush(collector.getResults());
        updateConfig(snapshotToStore, activeVars, pendingVars, participations, active, allKeys, activeExperiments);
        // The new snapshot pairs the used entries with the extended test list and -1.
        ConfigSnapshot newServerConfig = new ConfigSnapshot(usedValues, serverMessages, -1L);
        publishUpdate(newServerConfig);
        Log2.verbose(logTag, messages[6] + allKeys);
        Log2.info(logTag, messages[7]);
    }

    /**
     * Returns true at the first condition that evaluates to TRUE. Null results count as not
     * matching, and an empty list gives false.
     */
    private static boolean match(List<TargetingRule> conditions, EvaluationContext values) {
        for (TargetingRule condition : conditions) {
            Boolean condResult = condition.evaluate(values);
            if (condResult != null && condResult) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false at the first condition that evaluates to null or FALSE; an empty list, like a
     * null one, gives true.
     */
    static boolean allMatch(List<TargetingRule> conditions, EvaluationContext values) {
        if (conditions == null) {
            // A missing list matches
            return true;
        }
        for (TargetingRule condition : conditions) {
            Boolean condResult = condition.evaluate(values);
            if (condResult == null || !condResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the payload with an accept-all filter that holds the id filter and the context holder;
     * the RuleContext shares both and returns the keys it gathered during the walk.
     */
    private static Set<String> collectKeys(ExperimentData data, Set<Long> ids, EvaluationContext values) {
        RuleContext info = new RuleContext();
        KeySetPredicate idFilter = new KeySetPredicate(ids);
        info.setFilter(idFilter);
        ContextHolder ctx = new ContextHolder(values);
        info.setContext(ctx);
        EventFilter accept = new AcceptAllFilter(info);
        accept.add(idFilter);
        accept.add(ctx);
        data.accept(accept);
        return info.getKeys();
    }

    /**
     * Wires a runner whose steps are added in a fixed order: context, id filter, primary stage,
     * gate stage and default output. The stages refer to one another, and every link is set before
     * data.accept starts the walk. Results go to node2, which pairs the result sink with the
     * pipeline context and the value evaluator.
     */
    private static void buildPipeline(
            ExperimentData data,
            Map<Long, TestEntry> currentValues,
            Map<Long, TestEntry> usedValues,
            Map<String, VariableValue> activeVars,
            Set<Long> activeIds,
            Map<String, Long> participations,
            List<ExperimentInfo> currentExperiments,
            ValueCollector collector,
            Set<Long> ids,
            EvaluationContext values,
            String userId,
            String sessionToken,
            AppContext appContext) {
        PipelineContext ctx = new PipelineContext(
                currentValues, usedValues, activeIds,
                activeVars, participations, currentExperiments, appContext
        );

        ResultSink output = new ResultSink();
        ValueEvaluator eval = new ValueEvaluator(collector);
        CompositeStep node2 = new CompositeStep(output, new CompositeStep(ctx, eval));
        ContextHolder contextStep = new ContextHolder(values);
        PrimaryStage entryTarget = new PrimaryStage();
        SecondaryStage gateStage = new SecondaryStage();
        KeySetPredicate idFilter = new KeySetPredicate(ids);
        DefaultOutput groupFilter = new DefaultOutput();
        PipelineRunner pipeline = new PipelineRunner(userId, sessionToken, node2);
        pipeline.add(contextStep);
        pipeline.add(idFilter);
        pipeline.add(entryTarget);
        pipeline.add(gateStage);
        pipeline.add(groupFilter);
        gateStage.setPrimary(entryTarget);
        gateStage.setContext(contextStep);
        gateStage.setFilter(idFilter);
        entryTarget.setRunner(pipeline);
        output.setContext(contextStep);
        output.setFilter(idFilter);
        output.setGate(gateStage);
        eval.setGate(gateStage);
        ctx.setOutput(groupFilter);
        ctx.setGate(gateStage);
        data.accept(pipeline);
    }

    /**
     * A lighter walk that hands pendingVars, participations and activeExperiments to a
     * SimplePipelineContext; its context holder and list sink are linked before data.accept runs.
     */
    private static void buildSimplePipeline(
            ExperimentData data,
            Map<String, VariableValue> pendingVars,
            Map<String, Long> participations,
            List<ExperimentInfo> activeExperiments,
            EvaluationContext values,
            AppContext appContext) {

        SimplePipelineContext ctx = new SimplePipelineContext(
                pendingVars, participations, activeExperiments, appContext
        );

        ListSink sink = new ListSink();
        ctx.setSink(sink);
        ContextHolder ctx2 = new ContextHolder(values);
        ctx.setContext(ctx2);

        EventFilter filter = new AcceptAllFilter(ctx)
                .add(ctx2)
                .add(sink);
        data.accept(filter);
    }

    /**
     * Checks in order for no stored state, a higher incoming version, a stored payload that is not
     * ExperimentData, a different user id, and different enrolled ids; any hit means a download.
     * For example, stored and incoming version 3 with the same user and ids {1, 2} on both sides
     * returns false, so applyRequest only stores the state.
     */
    private static boolean needsUpdate(ExperimentState current, ExperimentState incoming) {
        if (current == null) {
            return true;
        }

        if (incoming.getPayload().getVersion() > current.getPayload().getVersion()) {
            return true;
        }

        if (!(current.getPayload() instanceof ExperimentData)) {
            // Stored payload is not plain experiment data; always update.
            return true;
        }

        if (!incoming.getUserId().equals(current.getUserId())) {
            return true;
        }

        return !incoming.getEnrolledIds().equals(current.getEnrolledIds());
    }

    public void addListener(ResultListener cb) {
        listeners.add(cb);
    }

    /**
     * Hands a ResultsBatch for the snapshot to the LISTENERS executor, then records the sequence
     * number remotely when the handler exists and is active.
     */
    private void publishUpdate(ConfigSnapshot snapshot) {
        appContext.getPlatform().execute(ExecutorType.LISTENERS, new ResultsBatch(ConfigStateManager.this, snapshot));
        if (remoteHandler != null && remoteHandler.isActive()) {
            remoteHandler.record(messages[5], getSequenceNumber());
        }
    }

    private void scheduleRefresh() {
        appContext.getPlatform().execute(ExecutorType.LISTENERS, new ResultsRefreshTask(this));
    }

    /**
     * Delivery is handed to the LISTENERS executor as a task that carries both results and the
     * kind of change.
     */
    private void dispatchChange(FetchResult oldConfig, FetchResult newConfig, ChangeKind eventType) {
        appContext.getPlatform().execute(ExecutorType.LISTENERS, new ChangeDispatchTask(this, oldConfig, newConfig, eventType));
    }

    /**
     * Compares by identity, so this is true for defaultState or any store other than initialState.
     */
    final boolean hasCustomState() {
        return currentState.get() != initialState;
    }

    /**
     * Reads whichever store is current at the time of the call; the result is null when that store
     * holds no state.
     */
    public ExperimentState getState() {
        return currentState.get().getState();
    }


    /**
     * Returns an empty set before the first result exists.
     */
    public Set<Long> getEnrolledTestIds() {
        FetchResult result = currentConfig.get();
        if (result != null) return result.getActiveKeys();
        return Collections.emptySet();
    }


    /**
     * Filled once by the static block; its twelve entries are indexed directly by the log and
     * remote calls.
     */
    private static final String[] messages;

    // String table, decoded once when the class loads
    static {
        // Each entry is decoded on its own, so the table keeps the same length and order.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with keyAt of its position, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions. Index 7 gives 7 % 5 = 2, so the key is 20; index 9
     * falls to the default and gives 17.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 100;
            case 1:
                return 73;
            case 2:
                return 20;
            case 3:
                return 94;
            default:
                return 17;
        }
    }
}
