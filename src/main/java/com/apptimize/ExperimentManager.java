/*
 * Holds the current ConfigSnapshot (a list of tests plus an id-keyed event log) and the id of the
 * last accepted batch. Its synchronized mutators change them to record a run, add to or set a
 * per-user value, drop uploaded tests, or replace the whole state. Most mutations install a new
 * snapshot with a higher id and then, if a dispatcher exists, publish or record the value from
 * getSequenceNumber, which hashes the snapshot's JSON. The constructor wires a SettingsStore with
 * two handlers, builds the dispatcher and event sender from reflectively looked-up methods, and
 * ends by calling start(). After stop(), markUploaded, markRun, addToSum and setDouble return
 * without doing anything.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Keeps the current batch of tests and the event log, and passes every change on to the dispatcher.
 */
public class ExperimentManager implements LifecycleCallbacks {
    /**
     * Tag passed to every Log2 call in this class.
     */
    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Written only by stop(). It is volatile so that reads outside the lock also see the change.
     */
    private volatile boolean stopped = false;

    /**
     * Supplies the worker used for thread checks and the error reporter used for JSON failures.
     */
    private AppContext config;

    private final SettingsStore settingsStore;

    public ExperimentManager(SnapshotProvider snapshotProvider, AppContext config) {
        this.config = config;
        // The store receives this manager, so its handlers can call back into it.
        settingsStore = new SettingsStore(this, snapshotProvider, config);
        settingsStore.register(SettingsStore.longSetting, new LongSettingHandler(this));
        settingsStore.register(SettingsStore.objectSetting, new ObjectSettingHandler(this, config));
        try {
            // getDeclaredMethod looks methods up by name and parameter types. If any lookup
            // throws, the rest of the block is skipped, which can leave dispatcher or eventSender
            // null; that is why each use of them checks for null first.
            dispatcher = new RemoteLoggerBuilder(this)
                    .register(STRINGS[10], ExperimentManager.class.getDeclaredMethod("", long.class))
                    .register(STRINGS[13], ExperimentManager.class.getDeclaredMethod("", String.class, double.class))
                    .register(STRINGS[14], ExperimentManager.class.getDeclaredMethod("", String.class, double.class))
                    .build(config.getWorker());

            eventSender = new RemoteInvokerBuilder(this)
                    .register(STRINGS[12], ExperimentManager.class.getDeclaredMethod("", Map.class))
                    .build(config.getWorker());
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, STRINGS[11], e);
        }

        // Loading runs last, after both remote helpers have had a chance to be built.
        start();
    }

    @Override
    public long getSequenceNumber() {
        // Returns 0 when the worker is inactive, and also when JSON conversion fails.
        if (!config.getWorker().isActive()) {
            return 0L;
        }
        try {
            // The batch is converted to JSON, then to a map, and the map is hashed. This ties the
            // value to the snapshot's contents at the moment of the call.
            return StateHasher.hash(JsonUtils.toMap(batch.toJson()));
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[9], e);
            config.getErrorReporter().report(ReportKind.JSON_ERROR, e);
            return 0L;
        }
    }

    @Override
    public void start() {
        settingsStore.load();
    }

    @Override
    public void pause() {
        // Throws or fails unless the call is on the worker, so the flush never runs on another
        // thread.
        config.getWorker().assertOnWorker();

        settingsStore.flush();
    }

    @Override
    public void notifySaved() {
        config.getWorker().assertOnWorker();

        // Publishes the current hash so listeners can see the saved state.
        if (dispatcher != null) dispatcher.publish(getSequenceNumber());
    }

    /**
     * Being synchronized, stop cannot interleave with a mutator that is partway through a change.
     */
    public synchronized void stop() {
        stopped = true;
        settingsStore.disable();
    }

    /*
     * Batch Manipulation
     */

    ConfigSnapshot batch = new ConfigSnapshot();

    /**
     * The id of the last batch accepted by markUploaded.
     */
    long lastTimestamp = -1L;

    /**
     * Null when the constructor's method lookup failed.
     */
    private RemoteLogger dispatcher;

    /**
     * Carries state to applyStoredState's remote target when the caller is off the worker.
     */
    private RemoteInvoker eventSender;

    protected synchronized ConfigSnapshot snapshot() {
        return batch;
    }

    protected synchronized long getCurrentSequence() {
        return lastTimestamp;
    }

    /**
     * Drops the current tests whose ids appear in the given batch.
     */
    protected synchronized void markUploaded(ConfigSnapshot newBatch) {
        // mode is read once per call. When it is non-zero, each loop below stops after its first
        // element.
        int mode = RuntimeFlags.mode;
        if (stopped) {
            return;
        }
        config.getWorker().assertOnWorker();

        // Ids must strictly increase. For example, with lastTimestamp 5, id 3 is warned about and
        // ignored, id 5 is logged and ignored, and id 7 is accepted and sets lastTimestamp to 7.
        if (newBatch.getId() < 0L) {
            throw new IllegalStateException(STRINGS[3]);
        }
        if (newBatch.getId() < lastTimestamp) {
            Log2.warn(TAG, STRINGS[4]);
            return;
        }
        if (newBatch.getId() == lastTimestamp) {
            Log2.info(TAG, STRINGS[5]);
            return;
        }
        lastTimestamp = newBatch.getId();

        // Collects the ids of the tests in the incoming batch.
        Set<Long> appIDs = new HashSet<Long>();
        for (TestEntry test : newBatch.getTests()) {
            appIDs.add(test.info.getId());
            if (mode != 0) {
                break;
            }
        }
        boolean permutationChanged = false;
        List<TestEntry> nextTests = new ArrayList<TestEntry>();
        // With mode 0, nextTests keeps only the current tests whose ids are not in the incoming
        // batch, and permutationChanged records whether any were dropped.
        for (TestEntry test : batch.getTests()) {
            if (appIDs.contains(test.info.getId())) {
                permutationChanged = true;
                if (mode != 0) {
                    nextTests.add(test);
                }
            } else {
                nextTests.add(test);
            }
            if (mode != 0) {
                break;
            }
        }
        if (permutationChanged) {
            // With an unchanged id the batch is only rebuilt when the remaining tests differ.
            boolean compareTests = batch.getId() == newBatch.getId();
            // When the ids differ, the batch is rebuilt once with nextTests and id + 1. With mode
            // 0, compareTests becomes false, which skips the second rebuild.
            if (!compareTests) {
                batch = new ConfigSnapshot(batch.getEventLog(), nextTests, batch.getId() + 1L);
                compareTests = mode != 0;
            }
            if (compareTests && !nextTests.equals(batch.getTests())) {
                long newSnapshotId = batch.getId();
                // An empty remaining list keeps the id. For example, id 4 with two tests left
                // becomes 5, while id 4 with none left stays 4.
                if (!nextTests.isEmpty()) {
                    newSnapshotId++;
                }
                batch = new ConfigSnapshot(batch.getEventLog(), nextTests, newSnapshotId);
            }
        }

        // Runs for every accepted id, even when no test was dropped.
        if (dispatcher != null) dispatcher.publish(getSequenceNumber());
    }

    /**
     * Keeps the same event log and tests but raises the id by one, so callers get a new snapshot
     * after each change.
     */
    private synchronized void advanceBatch() {
        batch = new ConfigSnapshot(batch.getEventLog(), batch.getTests(),
                                   batch.getId() + 1L);
    }

    protected synchronized void markRun(long eventId) {
        // The call is logged before the stopped check, so calls made after stop() still appear in
        // the log.
        FileLogger.logValueWithStack(STRINGS[19], eventId);

        if (stopped) {
            return;
        }

        // An unknown eventId returns early, which leaves the batch id and the dispatcher
        // untouched.
        TestEntry test = batch.getEventLog().get(eventId);
        FileLogger.logValue(STRINGS[20], test);
        if (test == null) {
            return;
        }
        test.remove();

        // The id is advanced only after the entry has been removed, so the new snapshot follows
        // the removal.
        advanceBatch();

        if (dispatcher != null) dispatcher.record(STRINGS[18], getSequenceNumber(), new Object[]{eventId});
    }

    protected synchronized void addToSum(String userId, double value) {
        int mode = RuntimeFlags.mode;
        if (stopped) {
            return;
        }

        // Applies the value to the tracker of every entry in the event log (only the first entry
        // when mode is non-zero). It then advances the id once, whatever the number of entries.
        for (TestEntry test : batch.getEventLog().values()) {
            Log2.debug(TAG, STRINGS[2] + test.info.getName() + STRINGS[1]);
            test.tracker.addValue(userId, value);
            if (mode != 0) {
                break;
            }
        }
        advanceBatch();

        // Records the user id and value with the new hash.
        if (dispatcher != null) dispatcher.record(STRINGS[0], getSequenceNumber(), new Object[]{userId, value});
    }

    protected synchronized void setDouble(String userId, double value) {
        int mode = RuntimeFlags.mode;
        if (stopped) {
            return;
        }

        // Works like addToSum, except that each tracker's value is set rather than added to.
        for (TestEntry test : batch.getEventLog().values()) {
            Log2.debug(TAG, STRINGS[7] + test.info.getName() + STRINGS[6]);
            test.tracker.setValue(userId, value);
            if (mode != 0) {
                break;
            }
        }
        advanceBatch();

        if (this.dispatcher != null) this.dispatcher.record(STRINGS[8], getSequenceNumber(), new Object[]{userId, value});
    }

    protected synchronized void replaceState(Map<Long, TestEntry> newEventLog,
                                                 List<TestEntry> newTests) {
        // A null argument keeps the current event log or test list, so a caller can replace just
        // one of them.
        if (newEventLog == null) {
            newEventLog = batch.getEventLog();
        }
        if (newTests == null) {
            newTests = batch.getTests();
        }

        // Off the worker, the batch is not changed here. The state is serialized with id -1 and
        // passed to applyStoredState, which forwards it through eventSender. A JSON failure is
        // logged and reported instead.
        if (!config.getWorker().isOnWorker()) {
            try {
                Map<Object, Object> storedState =
                        JsonUtils.toMap(new ConfigSnapshot(newEventLog, newTests, -1L).toJson());
                applyStoredState(storedState);
            } catch (JSONException e) {
                Log2.info(TAG, STRINGS[15]);
                config.getErrorReporter().report(ReportKind.JSON_ERROR, e);
            }
            return;
        }

        // On the worker, the new snapshot always gets the next id after the current one.
        long newSnapshotId = batch.getId() + 1L;
        batch = new ConfigSnapshot(newEventLog, newTests, newSnapshotId);

        if (config.getWorker().isOnWorker()) {
            settingsStore.flush();
        }
    }

    private synchronized void applyStoredState(Map<Object, Object> storedState) {
        // On the worker, the map is parsed back into a snapshot and installed through
        // replaceState, which takes its on-worker path.
        if (config.getWorker().isOnWorker()) {
            try {
                ConfigSnapshot snapshot =
                        ConfigSnapshot.fromJson(JsonUtils.toJsonObject(storedState), config);
                replaceState(snapshot.getEventLog(), snapshot.getTests());
                return;
            } catch (JSONException e) {
                Log2.info(TAG, STRINGS[17]);
                config.getErrorReporter().report(ReportKind.JSON_ERROR, e);
                // With mode 0, a parse failure stops here. Otherwise the code falls through and
                // hands the raw map to the event sender.
                if (RuntimeFlags.mode == 0) {
                    return;
                }
            }
        }

        // This is reached off the worker, or after a parse failure when mode is non-zero.
        if (eventSender != null) eventSender.invoke(STRINGS[16], storedState);
    }

    /**
     * Filled once by the static block below. Slots are read by index throughout the class, for log
     * messages and remote method names.
     */
    private static final String[] STRINGS = new String[21];

    static {
        String[] out = STRINGS;
        int i = 0;
        String outString = "";
        // c is the previous state, starting at -1. The default case stores slot 0; each later
        // state k stores slot k + 1 and moves to state k + 1; state 19 stores slot 20 and exits
        // the loop.
        int c = -1;
        decode:
        while (true) {
            int prevC = c;
            char[] outputs = outString.toCharArray();
            int n = outputs.length;
            int limit = 0;
            // Each character is XOR-ed with a five-character key.
            if (n > 0) do {
                char currentChar = outputs[limit];
                char chart;
                switch (limit % 5) {
                    case 0:
                        chart = 'X';
                        break;
                    case 1:
                        chart = 'z';
                        break;
                    case 2:
                        chart = '>';
                        break;
                    case 3:
                        chart = '&';
                        break;
                    default:
                        chart = 'K';
                        break;
                }
                outputs[limit] = (char) (currentChar ^ chart);
                limit++;
            } while (limit < n);
            String concat = new String(outputs).intern();
            switch (prevC) {
                case 0:
                    out[i] = concat;
                    out = STRINGS;
                    i = 2;
                    outString = "";
                    c = 1;
                    break;
                case 1:
                    out[i] = concat;
                    out = STRINGS;
                    i = 3;
                    outString = "";
                    c = 2;
                    break;
                case 2:
                    out[i] = concat;
                    out = STRINGS;
                    i = 4;
                    outString = "";
                    c = 3;
                    break;
                case 3:
                    out[i] = concat;
                    out = STRINGS;
                    i = 5;
                    outString = "";
                    c = 4;
                    break;
                case 4:
                    out[i] = concat;
                    out = STRINGS;
                    i = 6;
                    outString = "";
                    c = 5;
                    break;
                case 5:
                    out[i] = concat;
                    out = STRINGS;
                    i = 7;
                    outString = "";
                    c = 6;
                    break;
                case 6:
                    out[i] = concat;
                    out = STRINGS;
                    i = 8;
                    outString = "";
                    c = 7;
                    break;
                case 7:
                    out[i] = concat;
                    out = STRINGS;
                    i = 9;
                    outString = "";
                    c = 8;
                    break;
                case 8:
                    out[i] = concat;
                    out = STRINGS;
                    i = 10;
                    outString = "";
                    c = 9;
                    break;
                case 9:
                    out[i] = concat;
                    out = STRINGS;
                    i = 11;
                    outString = "";
                    c = 10;
                    break;
                case 10:
                    out[i] = concat;
                    out = STRINGS;
                    i = 12;
                    outString = "";
                    c = 11;
                    break;
                case 11:
                    out[i] = concat;
                    out = STRINGS;
                    i = 13;
                    outString = "";
                    c = 12;
                    break;
                case 12:
                    out[i] = concat;
                    out = STRINGS;
                    i = 14;
                    outString = "";
                    c = 13;
                    break;
                case 13:
                    out[i] = concat;
                    out = STRINGS;
                    i = 15;
                    outString = "";
                    c = 14;
                    break;
                case 14:
                    out[i] = concat;
                    out = STRINGS;
                    i = 16;
                    outString = "";
                    c = 15;
                    break;
                case 15:
                    out[i] = concat;
                    out = STRINGS;
                    i = 17;
                    outString = "";
                    c = 16;
                    break;
                case 16:
                    out[i] = concat;
                    out = STRINGS;
                    i = 18;
                    outString = "";
                    c = 17;
                    break;
                case 17:
                    out[i] = concat;
                    out = STRINGS;
                    i = 19;
                    outString = "";
                    c = 18;
                    break;
                case 18:
                    out[i] = concat;
                    out = STRINGS;
                    i = 20;
                    outString = "";
                    c = 19;
                    break;
                case 19:
                    out[i] = concat;
                    break decode;
                default:
                    out[i] = concat;
                    out = STRINGS;
                    i = 1;
                    outString = "";
                    c = 0;
            }
        }
    }
}
