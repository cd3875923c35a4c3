/*
 * Queues analytics events, stamps them, and hands them to the tracker's uploader, with state
 * recovered from and written back to storage. The public interface methods mostly wrap work in
 * tasks posted to the tracker's executor. The package methods `loadPersistedState`,
 * `updateUserId`, `recordEvent`, `processUploadedBatch` and `replayDeferred` change the queue's
 * counters. Each event sent gets the current user id, a strictly increasing timestamp and the next
 * sequence number before it is built and added to the uploader. Stored plus deferred events are
 * capped at 1000, with a single overflow record. After a batch uploads, it is removed from
 * storage, a timing record is queued, and the uploader's contents are committed.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventUploadQueue implements EventQueue {
    /**
     * Set to this instance in the constructor.
     */
    final EventQueue selfListener;
    final EventTracker tracker;
    private Handler handler;
    /**
     * Highest timestamp assigned so far; `stampTimestamp` keeps the timestamps of dispatched
     * events strictly increasing from it.
     */
    private long lastTimestamp;
    /**
     * Last sequence number handed out; `sendEvent` gives the next event this value plus one.
     */
    private long lastSequence;
    /**
     * Most recently requested user id. It stays different from `currentUserId` when the cap
     * blocked the switch, and `processUploadedBatch` retries in that case.
     */
    private String lastUserId;
    /**
     * User id stamped onto every dispatched event.
     */
    private String currentUserId;
    /**
     * Number of events in storage or held by the uploader. Together with `deferredEvents.size()`
     * it is what the 1000-event cap checks.
     */
    private int pendingCount;
    /**
     * Attribute map of the previous recorded event, compared against each new one by
     * `checkAttributes`.
     */
    private Map<String, Object> lastAttributes;
    /**
     * True when the last recorded event was a SESSION_END, so that a second one in a row is
     * dropped.
     */
    private boolean lastWasFinal;
    /**
     * While true, `dispatchEvent` buffers events in `deferredEvents` for `replayDeferred` to
     * release.
     */
    boolean deferring;
    private List<EventBuilder> deferredEvents;
    /**
     * Volatile because `updateUserId`, `recordEvent` and `sendGapMarker` read it without holding
     * the monitor that `close` uses.
     */
    private volatile boolean closed;
    /**
     * Holds at most one pending sync latch: `startSync` installs one by compare-and-set, and
     * `finishSync` swaps it out and releases it.
     */
    AtomicReference<CountDownLatch> pendingLatch;
    /**
     * Set once the overflow record has been emitted, so later capped events are refused silently.
     * It is cleared only when an upload leaves no pending events.
     */
    private boolean overflowed;
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] table = new String[8];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode: while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int done;
            if (length == 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 50;
                                break;
                            case 1:
                                key = 119;
                                break;
                            case 2:
                                key = 9;
                                break;
                            case 3:
                                key = 10;
                                break;
                            default:
                                key = 4;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    done = 1;
                    continue;
                }
                if (end <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            target = table;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = decoded;
                            target = table;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = decoded;
                            target = table;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = decoded;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }

    EventUploadQueue(final EventTracker eventTracker) {
        this.tracker = eventTracker;
        this.selfListener = this;
        this.closed = false;
        this.lastTimestamp = 0L;
        this.lastSequence = 0L;
        this.pendingCount = 0;
        this.overflowed = false;
        this.currentUserId = null;
        // Both ids start as null until persisted state or `setUserId` supplies one.
        this.lastUserId = currentUserId;
        this.pendingLatch = new AtomicReference<CountDownLatch>(null);
        this.lastWasFinal = false;
        this.deferring = false;
        this.deferredEvents = new ArrayList<EventBuilder>();
        // The initial load is queued only when the environment's thread guard is enabled;
        // otherwise the counters keep their zero defaults.
        this.scheduleInitialLoad();
        // The upload handler is created lazily by `ensureHandlerThread`.
        this.handler = null;
    }

    @Override
    public synchronized void close() {
        // Closing is idempotent: the uploader is shut down only on the first call.
        if (!this.closed) {
            this.closed = true;
            this.tracker.uploader.shutdown();
        }
    }

    @Override
    public synchronized boolean isClosed() {
        return this.closed;
    }

    @Override
    public void startSync() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // A new latch is installed only when none is pending. If two calls race, the second's
        // latch is dropped and no second await task is posted.
        if (this.pendingLatch.compareAndSet(null, countDownLatch)) {
            this.tracker.executor.post(new LatchAwaitRunnable(this, countDownLatch));
        }
    }

    @Override
    public void finishSync() {
        // `getAndSet(null)` ensures a given latch is counted down at most once, even if
        // `finishSync` is called repeatedly.
        final CountDownLatch countDownLatch = this.pendingLatch.getAndSet(null);
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    @Override
    public void setUserId(final String userId) {
        this.tracker.executor.post(new UserIdRunnable(this, userId));
    }

    @Override
    public void enqueueEvent(final EventBuilder<?, ?> event, final UploadPolicy policy) {
        this.tracker.executor.post(new EntryAddRunnable(this, event, policy));
    }

    @Override
    public void onBatchUploaded(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        this.tracker.executor.post(new EntriesUploadTask(this, list, httpURLConnection));
    }

    private void scheduleInitialLoad() {
        if (this.tracker.environment.threadGuard().isEnabled()) {
            this.tracker.executor.post(new LoadStateRunnable(this));
        }
    }

    void loadPersistedState() {
        // Disk access is allowed on this thread for the read, and the previous policy returned
        // here is restored in the outer `finally`.
        final StrictMode.ThreadPolicy allowDiskWritesOnThisThread = StrictMode.allowThreadDiskWrites();
        try {
            final RecordStore store = this.tracker.storageProvider.provide().openReader();
            try {
                final JSONObject state = store.readState();
                final int count = store.count();
                try {
                    store.commit();
                    // With no persisted state, the counters keep their constructor defaults and
                    // `pendingCount` is not taken from the store.
                    if (state != null) {
                        this.lastSequence = SerializableEvent.readDuration(state);
                        this.lastTimestamp = SerializableEvent.readLong(state);
                        this.lastAttributes = Collections.unmodifiableMap(new HashMap<String, Object>(SerializableEvent.readAttributes(state)));
                        this.pendingCount = count;
                        this.currentUserId = SerializableEvent.readOptionalString(state);
                        this.lastUserId = this.currentUserId;
                        return;
                    }
                }
                catch (JSONException ex) {
                    // The exception is passed to the outer handler, which logs it. Fields assigned
                    // before the failing read keep their new values.
                    throw ex;
                }
            }
            catch (JSONException ex2) {
                Log2.error(EventTracker.TAG, strings[1], ex2);
            }
            finally {
                // The reader is closed on every path, including after the early return.
                store.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowDiskWritesOnThisThread);
        }
    }

    void updateUserId(final String lastUserId) {
        if (this.closed) {
            return;
        }
        // The requested id is recorded even if the switch is not emitted now, so a later upload
        // can retry it.
        this.lastUserId = lastUserId;
        // Room is needed for two records. For a switch from "a" to "b", the first record carries
        // value "b" and is stamped with user "a". The second carries value "a" and is stamped with
        // user "b".
        if (!ConditionValidator.areEqual(this.currentUserId, lastUserId) && this.canSendBatch(2)) {
            final StringRecordBuilder record = StringRecord.builder();
            record.setValue(lastUserId);
            EventTracker.initEvent(this.tracker, record);
            this.dispatchEvent(record);
            final String currentUserId = this.currentUserId;
            this.currentUserId = lastUserId;
            final IdentifierRecordBuilder nullRecord = IdentifierRecord.builder();
            nullRecord.setValue(currentUserId);
            EventTracker.initEvent(this.tracker, nullRecord);
            this.dispatchEvent(nullRecord);
        }
    }

    void recordEvent(final EventBuilder<?, ?> event, final UploadPolicy policy) {
        // Must run on the thread the environment's guard allows.
        this.tracker.environment.threadGuard().verify();
        if (this.closed) {
            return;
        }
        // Attributes are compared and stored even for events that are dropped below.
        this.checkAttributes(event);
        final boolean isFinal = event.type() == EventKind.SESSION_END;
        if (isFinal && this.lastWasFinal) {
            Log2.debug(EventTracker.TAG, strings[7]);
            return;
        }
        // The flag is updated before the cap check, so a SESSION_END refused by the cap still
        // blocks an immediate repeat.
        this.lastWasFinal = isFinal;
        // Two slots are reserved because `expireIfStale` may add a gap marker ahead of the event.
        if (this.canSendBatch(2)) {
            this.expireIfStale(event);
            this.dispatchEvent(event);
            if (policy == UploadPolicy.IMMEDIATE) {
                this.tracker.uploader.requestUpload();
            }
        }
    }

    private void dispatchEvent(final EventBuilder<?, ?> event) {
        // The user id and timestamp are fixed at dispatch time, even for deferred events. The
        // sequence number is assigned only when `sendEvent` runs.
        event.setUserId(this.currentUserId);
        this.stampTimestamp(event);
        if (this.deferring) {
            this.deferredEvents.add(event);
            // The early return that keeps a deferred event unsent is taken only when
            // `SerializableEvent.counter` is zero.
            if (SerializableEvent.counter == 0) {
                return;
            }
        }
        this.sendEvent(event);
    }

    private void sendEvent(final EventBuilder<?, ?> event) {
        // Example: with `lastSequence` at 41 the event gets 42, and the counter becomes 42.
        event.setSequence(this.lastSequence + 1L);
        ++this.lastSequence;
        final SerializableEvent serialized = event.build();
        this.tracker.uploader.add(serialized);
        // Counts the event toward the cap until an upload recalculates the count.
        ++this.pendingCount;
    }

    private void checkAttributes(final EventBuilder<?, ?> event) {
        this.tracker.environment.threadGuard().verify();
        final Map attributes = event.attributes();
        // The first event never warns because there is nothing to compare yet. ATTRIBUTE_UPDATE
        // events may change the attributes without a warning.
        if (this.lastAttributes != null && !MapUtils.contentEquals(attributes, this.lastAttributes) && event.type() != EventKind.ATTRIBUTE_UPDATE) {
            Log2.warn(EventTracker.TAG, strings[0]);
        }
        this.lastAttributes = attributes;
    }

    // Caps stored events at 1000 and records a single overflow event once the cap is hit.
    private boolean canSendBatch(final int n) {
        // Example: 995 stored and 3 deferred with n = 2 gives 1000, which is allowed. At 999
        // stored, an overflow record with count 999 is dispatched instead and false is returned.
        final int stored = this.pendingCount + this.deferredEvents.size();
        if (!this.overflowed && stored + n <= 1000) {
            return true;
        }
        if (this.overflowed) {
            return false;
        }
        final OverflowRecordBuilder overflowRecord = OverflowRecord.builder();
        EventTracker.initEvent(this.tracker, overflowRecord);
        overflowRecord.setCount(stored);
        // The overflow record goes straight to `dispatchEvent`, so it is not itself subject to the
        // cap.
        this.dispatchEvent(overflowRecord);
        this.overflowed = true;
        return false;
    }

    private void expireIfStale(final EventBuilder<?, ?> event) {
        // An event 60 seconds or more older than the last stamp triggers a gap marker. Example:
        // last stamp 200000 and event time 140000 gives 140000 ≤ 140000, so a marker is sent.
        if (event.timestamp() <= this.lastTimestamp - 60000L) {
            this.sendGapMarker(event.timestamp(), event.sessionId());
        }
    }

    private void stampTimestamp(final EventBuilder<?, ?> event) {
        // Example: with `lastTimestamp` at 1000, an event at 1500 keeps 1500, while an event at
        // 900 is restamped to 1001.
        if (event.timestamp() > this.lastTimestamp) {
            event.setTimestamp(event.timestamp());
            this.lastTimestamp = event.timestamp();
            if (SerializableEvent.counter == 0) {
                return;
            }
        }
        event.setTimestamp(this.lastTimestamp + 1L);
        ++this.lastTimestamp;
    }

    private void sendGapMarker(final long timestamp, final long eventSessionId) {
        if (this.closed) {
            return;
        }
        final GapRecordBuilder gapRecord = GapRecord.builder();
        EventTracker.initGapEvent(this.tracker, gapRecord);
        gapRecord.setEventTimestamp(timestamp);
        gapRecord.setEventSessionId(eventSessionId);
        gapRecord.setSessionId(this.tracker.sessionId);
        // Using the stale example, the gap runs from 200001 to 140000.
        final long gapStart = this.lastTimestamp + 1L;
        // The stamp is moved back to one below the stale event's time, so later stamping continues
        // from there instead of from the newer value.
        this.lastTimestamp = timestamp - 1L;
        gapRecord.setGapStart(gapStart).setGapEnd(timestamp);
        this.dispatchEvent(gapRecord);
    }

    /**
     * Handles a finished upload: it deletes the uploaded JSON entries from storage and recounts
     * what is still pending. It then queues a timing record and retries a pending user switch. The
     * uploader's contents are written into the same writer and committed.
     */
    public void processUploadedBatch(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        final boolean counter = SerializableEvent.counter != 0;
        this.tracker.environment.threadGuard().verify();
        // An empty batch changes nothing.
        if (list.size() == 0) {
            return;
        }
        // Saved so that the overflow flag can be restored if the commit fails.
        final boolean overflowed = this.overflowed;
        final StrictMode.ThreadPolicy allowDiskWritesOnThisThread = StrictMode.allowThreadDiskWrites();
        try {
            boolean committed = false;
            final EventStorage storage = this.tracker.storageProvider.provide();
            // The uploader's monitor is held across the removal, the recount and the write, so the
            // uploader's size and contents are read within one critical section.
            synchronized (this.tracker.uploader) {
                final StorageWriter writer = storage.openWriter();
                try {
                    writer.remove(list);
                    // Recounted from storage plus what the uploader still holds. Reaching zero
                    // clears the overflow flag so the cap can report again.
                    this.pendingCount = writer.count() + this.tracker.uploader.size();
                    if (this.pendingCount == 0) {
                        this.overflowed = false;
                    }
                    if (this.canSendBatch(1)) {
                        this.dispatchEvent(this.buildBatchEvent(list, httpURLConnection));
                    }
                    // A user switch refused earlier by the cap is retried now that space may have
                    // been freed.
                    if (!ConditionValidator.areEqual(this.lastUserId, this.currentUserId)) {
                        this.updateUserId(this.lastUserId);
                    }
                    this.tracker.uploader.writeTo(writer);
                    writer.commit();
                    committed = true;
                }
                finally {
                    writer.close();
                    // On a failed commit the overflow flag is restored to its earlier value. In
                    // every case `pendingCount` is then reset from the tracker's own count.
                    if (committed) {
                        this.tracker.uploader.onCommitted();
                        if (counter) {
                            this.overflowed = overflowed;
                        }
                    }
                    else {
                        this.overflowed = overflowed;
                    }
                    this.pendingCount = this.tracker.countPending();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowDiskWritesOnThisThread);
        }
    }

    private EventBuilder<?, ?> buildBatchEvent(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        this.tracker.environment.threadGuard().verify();
        // Both sequence values stay -1 if either entry cannot be read.
        long firstSequence = -1L;
        long lastSequence = -1L;
        try {
            firstSequence = SerializableEvent.readDuration(list.get(0));
            // The first and last entries in the list supply the sequence range of the batch.
            lastSequence = SerializableEvent.readDuration(list.get(-1 + list.size()));
        }
        catch (JSONException ex) {
            Log2.error(EventTracker.TAG, strings[3], ex);
        }
        // Stays -1 when the response header named by `strings[4]` is missing or cannot be parsed
        // with the pattern in `strings[6]`.
        long serverTime = -1L;
        final String headerField = httpURLConnection.getHeaderField(strings[4]);
        readServerTime: {
            if (headerField != null) {
                try {
                    serverTime = new SimpleDateFormat(strings[6]).parse(headerField).getTime();
                    break readServerTime;
                }
                catch (ParseException ex) {
                    Log2.warn(EventTracker.TAG, strings[5] + headerField, ex);
                    if (SerializableEvent.counter == 0) {
                        break readServerTime;
                    }
                }
            }
            Log2.verbose(EventTracker.TAG, strings[2]);
        }
        final TimingRecordBuilder timingRecord = TimingRecord.builder();
        EventTracker.initEvent(this.tracker, timingRecord);
        // The timing record carries the server time and the batch's sequence range.
        return timingRecord.setServerTime(serverTime).setFirstSequence(firstSequence).setLastSequence(lastSequence);
    }

    @Override
    public void flushPending() {
        this.tracker.executor.post(new StartSyncTask(this));
    }

    @Override
    public void onDeferredReleased(final Set<EventType> set) {
        this.tracker.executor.post(new WhitelistApplyTask(this, set));
    }

    void replayDeferred(final Set<EventType> set) {
        final boolean counter = SerializableEvent.counter != 0;
        // Does nothing unless events are being deferred, and deferral is switched off before
        // replay begins.
        if (!this.deferring) {
            return;
        }
        this.deferring = false;
        final Iterator<EventBuilder> iterator = this.deferredEvents.iterator();
        while (iterator.hasNext()) {
            final EventBuilder event = iterator.next();
            final EventType type = event.eventType();
            // Events with no type are sent unconditionally; typed events are sent only when their
            // type is in the given set.
            if (type != null) {
                if (!set.contains(type) && !counter) {
                    continue;
                }
            }
            this.sendEvent(event);
            // When `SerializableEvent.counter` is nonzero, the set filter is skipped and the loop
            // stops after sending the first event.
            if (counter) {
                break;
            }
        }
        // Events that were filtered out are discarded rather than kept, and an upload is requested
        // afterwards.
        this.deferredEvents.clear();
        this.tracker.uploader.requestUpload();
    }

    // Blocks until the upload handler thread has processed everything posted before this call.
    void ensureHandlerThread() {
        if (!EventTracker.useHandlerThread) {
            return;
        }
        // The handler thread is created once and reused on later calls.
        if (this.handler == null) {
            final UploadHandlerThread handlerThread = new UploadHandlerThread(this);
            handlerThread.start();
            this.handler = new Handler(handlerThread.looper());
        }
        final CountDownLatch latch = new CountDownLatch(1);
        this.handler.post(new LatchCountDownRunnable(this, latch));
        try {
            // An interrupt ends the wait silently.
            latch.await();
        }
        catch (InterruptedException ex) {}
    }
}
