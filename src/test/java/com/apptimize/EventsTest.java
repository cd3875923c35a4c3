/*
 * Tests the event pipeline built on EventTracker. Events are queued on the tracker's executor,
 * numbered and timestamped, written to storage through a StorageWriter, and read back through a
 * RecordStore. Every test uses MemoryStorage, an in-memory EventStorage, either handed straight to
 * the tracker or installed as SdkInitializer.storageOverride when the whole SDK is started.
 * pending() first waits for the executor to reach a latch task, so earlier queued work is written
 * before rows are read. Uploads go to a local BackendServer stub, and kindOf tells rows apart by
 * matching field values against EventKind labels.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.BackendServer;
import com.apptimize.stubs.BackendServer.Recorded;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Event recording and upload. EventDatabase's file name and SQL are hidden strings, so the
 * recorded rows are kept in an in-memory storage here; everything else is the library's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private MemoryStorage storage;
    private AppContext context;
    private EventTracker tracker;

    @Before
    public void setUp() {
        storage = new MemoryStorage();
        // A hand-built AppContext with its own parameters manager and logger registry, separate
        // from any context the SDK would create at setup.
        context = new AppContext(RuntimeEnvironment.getApplication(), "key", "device", Environment.DEFAULT,
                new SdkParametersManager(Environment.DEFAULT, new HashMap<String, String>()), new LoggerRegistry(true));
        context.setReady(true);
        tracker = new EventTracker(context, storage, new RequestSender(context));
    }

    @After
    public void tearDown() {
        // Quits the environment of whichever tracker is current; tests that swap trackers quit the
        // old one themselves.
        tracker.environment.quit();
    }

    @Test
    public void trackedEventsAreKeptInSequence() throws Exception {
        // Three entry points, each expected to store one row: a custom event with arguments, an
        // event from an argument map, and a test run.
        tracker.trackEvent("a", EventType.CUSTOM, Collections.<String, Object>singletonMap("x", 1));
        tracker.trackEventArgs("b", new HashMap<String, Object>());
        tracker.trackTestRun(new TestKey(7L, 1L, 2L));
        List<JSONObject> rows = pending();
        assertEquals(3, rows.size());
        // The first row must carry sequence 1 with each later row one higher, and each timestamp
        // must be strictly above the one before; the zeros are the values before the first row.
        long sequence = 0L;
        long timestamp = 0L;
        for (JSONObject row : rows) {
            assertEquals(sequence + 1, SerializableEvent.readDuration(row));
            assertTrue(SerializableEvent.readLong(row) > timestamp);
            sequence = SerializableEvent.readDuration(row);
            timestamp = SerializableEvent.readLong(row);
        }
        assertTrue(tracker.hasPending());
    }

    @Test
    public void sequenceAndTimestampKeepRisingAfterRestart() throws Exception {
        tracker.trackEvent("a", EventType.CUSTOM, null);
        JSONObject first = pending().get(0);
        // Stops the first tracker and builds a new one over the same storage, as an app restart
        // would.
        tracker.environment.quit();
        tracker = new EventTracker(context, storage, new RequestSender(context));
        EventRecord.Builder earlier = EventRecord.builder("b", EventType.CUSTOM, null);
        // initEvent fills the builder from the tracker, including a current timestamp, which is
        // then moved to 1000 ms before the first row's.
        EventTracker.initEvent(tracker, earlier);
        earlier.setTimestamp(SerializableEvent.readLong(first) - 1000L);
        // Enqueued directly with UploadPolicy.BATCHED, so the queue sees the earlier timestamp set
        // on the builder.
        tracker.queue.enqueueEvent(earlier, UploadPolicy.BATCHED);
        JSONObject second = pending().get(1);
        // The new tracker carries on from the stored rows: the sequence continues at first+1, and
        // the earlier timestamp is raised to first+1 ms so that time never runs backwards.
        assertEquals(SerializableEvent.readDuration(first) + 1, SerializableEvent.readDuration(second));
        assertEquals(SerializableEvent.readLong(first) + 1, SerializableEvent.readLong(second));
    }

    @Test
    public void thousandPendingEventsEndWithOneOverflowRecord() throws Exception {
        // 1005 events against a 1000-row limit: 999 events are stored, the last slot holds one
        // overflow record, and the remaining 6 are not stored.
        for (int i = 0; i < 1005; i++) {
            tracker.trackEvent("e" + i, EventType.CUSTOM, null);
        }
        List<JSONObject> rows = pending();
        assertEquals(1000, rows.size());
        assertEquals(EventKind.OVERFLOW, kindOf(rows.get(999)));
        // The overflow record's pending field is 999, the number of events stored before it.
        assertEquals(999, rows.get(999).getInt("pending"));
        for (int i = 0; i < 999; i++) {
            assertEquals(EventKind.EVENT, kindOf(rows.get(i)));
        }
    }

    @Test
    public void staleEventIsPrecededByGapRecord() throws Exception {
        tracker.trackEvent("now", EventType.CUSTOM, null);
        EventRecord.Builder stale = EventRecord.builder("late", EventType.CUSTOM, null);
        EventTracker.initEvent(tracker, stale);
        // Sets the event 120000 ms (two minutes) before the builder's time, a lag the test expects
        // to produce a GAP row ahead of the event.
        long lateTime = stale.timestamp() - 120000L;
        stale.setTimestamp(lateTime);
        tracker.queue.enqueueEvent(stale, UploadPolicy.BATCHED);
        List<JSONObject> rows = pending();
        assertEquals(3, rows.size());
        assertEquals(EventKind.GAP, kindOf(rows.get(1)));
        // Both gapEnd and eventTimestamp of the GAP row carry the late event's time.
        assertEquals(lateTime, rows.get(1).getLong("gapEnd"));
        assertEquals(lateTime, rows.get(1).getLong("eventTimestamp"));
        assertEquals(EventKind.EVENT, kindOf(rows.get(2)));
    }

    @Test
    public void deferredEventsAreReleasedByType() throws Exception {
        // After this request, events are held rather than stored until setAllowedEventTypes
        // answers, so nothing is written in the meantime.
        tracker.requestAllowedEventTypes();
        tracker.trackEvent("kept", EventType.CUSTOM, null);
        tracker.trackEvent("dropped", EventType.INTERNAL_EVENT, null);
        // The test run is held as well, and it is released even though TEST_RUN is not in the
        // allowed set.
        tracker.trackTestRun(new TestKey(1L, -1L, -1L));
        assertEquals(0, pending().size());
        // Allowing only CUSTOM releases the held custom event and the test run in their original
        // order and drops the INTERNAL_EVENT one.
        tracker.setAllowedEventTypes(EnumSet.of(EventType.CUSTOM));
        List<JSONObject> rows = pending();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).toString().contains("kept"));
        assertEquals(EventKind.TEST_RUN, kindOf(rows.get(1)));
        // Sequence numbers are assigned on release, so the two kept rows get 1 and 2 and the
        // dropped event uses none.
        assertEquals(1L, SerializableEvent.readDuration(rows.get(0)));
        assertEquals(2L, SerializableEvent.readDuration(rows.get(1)));
    }

    @Test
    public void startKeepsTrackedEventsAndUploadRemovesThem() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            // Both endpoints answer 200 with an empty JSON object.
            server.serve("/metadata", 200, "application/json", "{}".getBytes("UTF-8"));
            server.serve("/upload", 200, "application/json", "{}".getBytes("UTF-8"));
            Properties properties = new Properties();
            properties.setProperty("metadata_url", server.baseUrl() + "/metadata");
            // The SDK writes to the same MemoryStorage as this test, so pending() reads the SDK's
            // rows once the tracker is swapped.
            SdkInitializer.storageOverride = storage;
            try {
                Apptimize.setup(RuntimeEnvironment.getApplication(), "events-key", new ApptimizeOptions(), properties);
                MainThreadExecutor.runAndWait(new NoOpTask());
                SdkInitializer init = Apptimize.initializer;
                // The test's own tracker is stopped and replaced by the SDK's, so that trackEvent,
                // pending() and onUploaded act on the running instance.
                tracker.environment.quit();
                tracker = init.eventTracker;
                // The start's own session row follows the metadata download; wait for it, so that it goes up too.
                boolean sessionStarted = false;
                // Polls up to 200 times, 50 ms apart (about 10 s), until a SESSION_START row is
                // pending.
                for (int i = 0; i < 200 && !sessionStarted; i++) {
                    for (JSONObject row : pending()) {
                        sessionStarted |= kindOf(row) == EventKind.SESSION_START;
                    }
                    // Sleeps only while the session row is still missing.
                    Thread.sleep(sessionStarted ? 0 : 50);
                }
                tracker.trackEvent("started", EventType.CUSTOM, null);
                List<JSONObject> rows = pending();
                assertTrue(rows.get(rows.size() - 1).toString().contains("started"));
                // Uploads every pending row to the stub along with the SDK's current metrics
                // snapshot; a null connection means the upload failed, as failedUploadKeepsRows
                // shows.
                HttpURLConnection connection = init.requestSender.upload(
                        Collections.singletonList(server.baseUrl() + "/upload"), null, init.metricsStore.snapshot(),
                        new HashMap<String, Object>(), new HashMap<String, Object>(), -1L, rows, null);
                assertNotNull(connection);
                // onUploaded removes the uploaded rows; the single TIMING row left afterwards is
                // written after them, numbered one past the last uploaded row.
                tracker.onUploaded(rows, connection);
                List<JSONObject> left = pending();
                assertEquals(1, left.size());
                assertEquals(EventKind.TIMING, kindOf(left.get(0)));
                assertEquals(SerializableEvent.readDuration(rows.get(rows.size() - 1)) + 1, SerializableEvent.readDuration(left.get(0)));
                // Keeps the last request whose path starts with /upload.
                Recorded upload = null;
                for (Recorded request : server.requests()) {
                    if (request.path.startsWith("/upload")) {
                        upload = request;
                    }
                }
                assertEquals("POST", upload.method);
                assertTrue(new String(upload.body, "UTF-8").contains("started"));
            } finally {
                Apptimize.disable();
                SdkInitializer.storageOverride = null;
            }
        }
    }

    @Test
    public void startHandsTheOptionsUserIdToTheEvents() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            server.serve("/metadata", 200, "application/json", "{}".getBytes("UTF-8"));
            Properties properties = new Properties();
            properties.setProperty("metadata_url", server.baseUrl() + "/metadata");
            SdkInitializer.storageOverride = storage;
            try {
                // The customer user id set in the options at setup is expected to appear in the
                // rows of later events.
                Apptimize.setup(RuntimeEnvironment.getApplication(), "events-key", new ApptimizeOptions().setCustomerUserId("customer-7"), properties);
                MainThreadExecutor.runAndWait(new NoOpTask());
                tracker.environment.quit();
                tracker = Apptimize.initializer.eventTracker;
                tracker.trackEvent("started", EventType.CUSTOM, null);
                List<JSONObject> rows = pending();
                assertTrue(rows.get(rows.size() - 1).toString().contains("customer-7"));
            } finally {
                Apptimize.disable();
                SdkInitializer.storageOverride = null;
            }
        }
    }

    @Test
    public void failedUploadKeepsRows() throws Exception {
        tracker.trackEvent("a", EventType.CUSTOM, null);
        List<JSONObject> rows = pending();
        try (BackendServer server = BackendServer.start()) {
            server.serve("/upload", 500, "text/plain", new byte[0]);
            // The 500 response makes the sender return null, and the single recorded request shows
            // it made only one attempt.
            assertNull(upload(server, rows));
            assertEquals(1, server.requests().size());
        }
        // The row stays pending because onUploaded is never called after a failed upload.
        assertEquals(1, pending().size());
    }

    @Test
    public void metricsBatchIsSavedAndReloaded() throws Exception {
        // This ExperimentManager keeps its metrics in the same storage, under the key TAG +
        // ".batch".
        ExperimentManager metrics = new ExperimentManager(storage, context);
        TestEntry entry = new TestEntry(5L, "test");
        entry.tracker.addValue("clicks", 2.0);
        metrics.replaceState(Collections.singletonMap(5L, entry), new ArrayList<TestEntry>());
        // replaceState saves in the background, so the test polls up to 100 times, 100 ms apart,
        // until the batch key can be read.
        for (int i = 0; i < 100 && storage.openReader().read(ExperimentManager.TAG + ".batch") == null; i++) {
            Thread.sleep(100L);
        }
        // A fresh manager over the same storage loads the saved batch, and the clicks sum of 2.0
        // is read back from it.
        ExperimentManager reloaded = new ExperimentManager(storage, context);
        assertEquals(2.0, reloaded.snapshot().getEventLog().get(5L).tracker.sums.get("clicks"), 0.0);
    }

    /**
     * Sends rows to the stub with a new sender and an empty ConfigSnapshot; the other arguments
     * match the SDK-driven upload above.
     */
    private HttpURLConnection upload(BackendServer server, List<JSONObject> rows) {
        return new RequestSender(context).upload(Collections.singletonList(server.baseUrl() + "/upload"), null,
                new ConfigSnapshot(), new HashMap<String, Object>(), new HashMap<String, Object>(), -1L, rows, null);
    }

    /**
     * Compares every field value with each EventKind label and returns the first match, or null
     * when nothing matches.
     */
    private static EventKind kindOf(JSONObject row) {
        for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            Object value = row.opt(keys.next());
            for (EventKind kind : EventKind.values()) {
                if (kind.getLabel().equals(value)) {
                    return kind;
                }
            }
        }
        return null;
    }

    private void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // pending() relies on this task running only after everything posted to the executor
        // before it; if it hasn't run within 10 s, the assertion fails.
        tracker.executor.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private List<JSONObject> pending() throws InterruptedException {
        drain();
        return tracker.getPendingEvents();
    }

    /**
     * Keeps rows and key/value pairs in memory; a writer's changes apply on commit.
     */
    static final class MemoryStorage implements SnapshotProvider, EventStorage {
        /**
         * Rows in insert order; a reader treats the last row as the state.
         */
        final List<JSONObject> rows = new ArrayList<JSONObject>();
        final Map<String, String> values = new HashMap<String, String>();

        @Override
        public EventStorage provide() {
            return this;
        }

        @Override
        public void initialize() {
        }

        /**
         * The reader works on copies taken under the lock, so later commits don't change what an
         * open reader sees.
         */
        @Override
        public synchronized RecordStore openReader() {
            final List<JSONObject> copy = new ArrayList<JSONObject>(rows);
            final Map<String, String> kv = new HashMap<String, String>(values);
            return new RecordStore() {
                public JSONObject readState() {
                    // The state is the most recent row, or null when no rows are stored.
                    return copy.isEmpty() ? null : copy.get(copy.size() - 1);
                }

                public int count() {
                    return copy.size();
                }

                public List<JSONObject> readEvents() {
                    return new ArrayList<JSONObject>(copy);
                }

                public String read(String key) {
                    return kv.get(key);
                }

                public void commit() {
                }

                public void close() {
                }
            };
        }

        @Override
        public StorageWriter openWriter() {
            // Changes are only recorded by Capture until commit applies all of them together under
            // the storage lock.
            return new Capture() {
                @Override
                public void commit() {
                    synchronized (MemoryStorage.this) {
                        // Rows are matched by sequence number rather than by object identity, and
                        // every row with that number is removed; scanning backwards keeps the
                        // unvisited indices valid as rows are removed.
                        for (JSONObject gone : removed) {
                            for (int i = rows.size() - 1; i >= 0; i--) {
                                if (sequenceOf(rows.get(i)) == sequenceOf(gone)) {
                                    rows.remove(i);
                                }
                            }
                        }
                        try {
                            // New events are appended as JSON after the removals; the checked
                            // JSONException is rethrown unchecked because commit cannot declare
                            // it.
                            for (SerializableEvent event : events) {
                                rows.add(event.toJson());
                            }
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        // Writes are applied before deletes, so a key that is both written and
                        // deleted in one writer ends up deleted.
                        values.putAll(written);
                        values.keySet().removeAll(deleted);
                    }
                }

                @Override
                public int count() {
                    synchronized (MemoryStorage.this) {
                        // The count as the writer sees it: stored rows minus those marked for
                        // removal, with uncommitted inserts left out.
                        return rows.size() - removed.size();
                    }
                }
            };
        }

        /**
         * A row's sequence number, read with readDuration, with the checked JSONException turned
         * into an unchecked one for use in comparisons.
         */
        static long sequenceOf(JSONObject row) {
            try {
                return SerializableEvent.readDuration(row);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Buffers each change in its own list or map; its count of 0 and empty commit are
         * overridden by the writer that MemoryStorage returns.
         */
        static class Capture implements StorageWriter {
            final List<SerializableEvent> events = new ArrayList<SerializableEvent>();
            final List<JSONObject> removed = new ArrayList<JSONObject>();
            final Map<String, String> written = new HashMap<String, String>();
            final List<String> deleted = new ArrayList<String>();

            public void write(String key, String value) {
                written.put(key, value);
            }

            public void delete(String key) {
                deleted.add(key);
            }

            public void insert(List<SerializableEvent> inserted) {
                events.addAll(inserted);
            }

            public void remove(List<JSONObject> gone) {
                removed.addAll(gone);
            }

            public int count() {
                return 0;
            }

            public void commit() {
            }

            public void close() {
            }
        }
    }
}
