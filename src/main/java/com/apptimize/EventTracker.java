/*
 * Turns SDK calls into stored event records. Each tracking method builds a record of one kind, and
 * enqueue stamps it with the session id and clocks, replays any deferred queue calls, and passes
 * it to the EventUploadQueue with an upload policy. A dedicated HandlerThread backs the executor
 * that the Persister buffer uses. Pending counts and reads combine that buffer with a storage
 * reader. stop closes the queue before it quits the thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Records sessions, events, test runs and metadata changes through its {@link EventUploadQueue},
 * which numbers them and keeps them on the device until they are uploaded.
 */
class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();
    static boolean useHandlerThread;

    final AppContext env;
    final SnapshotProvider storageProvider;
    final EventThread environment;
    final Handler executor;
    final Persister uploader;
    final DeferredCalls deferredCalls = new DeferredCalls();
    /**
     * Wall-clock milliseconds at construction, stamped on every record that goes through enqueue.
     */
    final long sessionId;
    final EventUploadQueue queue;

    EventTracker(AppContext env, SnapshotProvider storageProvider, RequestSender sender) {
        this.env = env;
        this.storageProvider = storageProvider;
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive; the Handler and the Persister are created after start
        // for this reason.
        this.environment = new EventThread();
        this.environment.start();
        this.executor = new Handler(environment.getLooper());
        this.uploader = new Persister(env, storageProvider, executor, sender);
        this.sessionId = System.currentTimeMillis();
        // The queue is created last because it receives this tracker, with every other field
        // already set.
        this.queue = new EventUploadQueue(this);
    }

    static void initEvent(EventTracker tracker, EventBuilder<?, ?> event) {
        long now = System.currentTimeMillis();
        event.setSessionId(tracker.sessionId);
        event.setTimestamp(now);
        // Both the wall clock and elapsedRealtime are recorded; elapsedRealtime keeps counting
        // through deep sleep and is not changed by clock adjustments.
        event.setClock(now, SystemClock.elapsedRealtime());
    }

    static void initGapEvent(EventTracker tracker, GapRecordBuilder gap) {
        // Gap records get only the clock pair, with no session id or timestamp.
        gap.setClock(System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    void startSession(int configVersion, Set<Long> enrolledIds, List<TestKey> enrolledTests) {
        // Session starts are the only records queued with IMMEDIATE; metadata updates, test runs,
        // events and fragment changes are BATCHED.
        enqueue(new DefaultRecordBuilder(EventKind.SESSION_START).setIds(enrolledIds).setEvents(enrolledTests),
                UploadPolicy.IMMEDIATE);
    }

    void trackMetadataUpdate(Set<Long> enrolledIds, List<TestKey> enrolledTests) {
        enqueue(new DefaultRecordBuilder(EventKind.ATTRIBUTE_UPDATE).setIds(enrolledIds).setEvents(enrolledTests),
                UploadPolicy.BATCHED);
    }

    void trackTestRun(TestKey test) {
        enqueue(new DefaultRecordBuilder(EventKind.TEST_RUN).setEvents(Collections.singletonList(test)),
                UploadPolicy.BATCHED);
    }

    void trackEvent(String name, EventType type, Map<String, Object> args) {
        enqueue(EventRecord.builder(name, type, args), UploadPolicy.BATCHED);
    }

    void trackEventArgs(String name, Map<String, Object> args) {
        enqueue(EventRecord.builder(name, EventType.ARGUMENT_EVENT, args), UploadPolicy.BATCHED);
    }

    void fragmentsAttached(List<FragmentHandle> fragments) {
        // The fragment list is stored as its String.valueOf text, so a null list is written as
        // null.
        enqueue(new StringRecordBuilderImpl(EventKind.FRAGMENTS_ATTACHED).setValue(String.valueOf(fragments)),
                UploadPolicy.BATCHED);
    }

    void fragmentsDetached(List<FragmentHandle> fragments) {
        enqueue(new StringRecordBuilderImpl(EventKind.FRAGMENTS_DETACHED).setValue(String.valueOf(fragments)),
                UploadPolicy.BATCHED);
    }

    void setUserId(String userId) {
        // Replaying first lets calls deferred before the SDK was ready reach the queue ahead of
        // the new user id.
        deferredCalls.replay();
        queue.setUserId(userId);
    }

    /**
     * Holds typed events back until the server says which event types it accepts.
     */
    void requestAllowedEventTypes() {
        queue.flushPending();
    }

    void setAllowedEventTypes(Set<EventType> allowed) {
        // A null set is treated as every event type being allowed.
        queue.onDeferredReleased(allowed == null ? EnumSet.allOf(EventType.class) : allowed);
    }

    boolean hasPending() {
        return countPending() > 0;
    }

    int countPending() {
        // The count is read inside a reader transaction that is committed and always closed.
        // Records still in the Persister buffer are then added, so hasPending sees both.
        RecordStore store = storageProvider.provide().openReader();
        int count;
        try {
            count = store.count();
            store.commit();
        } finally {
            store.close();
        }
        return count + uploader.size();
    }

    List<JSONObject> getPendingEvents() {
        // Flushing first moves buffered records into storage, so the read returns them too; the
        // Persister's monitor is held across both steps.
        synchronized (uploader) {
            uploader.flush();
            RecordStore store = storageProvider.provide().openReader();
            try {
                List<JSONObject> events = store.readEvents();
                store.commit();
                return events;
            } finally {
                store.close();
            }
        }
    }

    void onUploaded(List<JSONObject> uploaded, HttpURLConnection connection) {
        queue.onBatchUploaded(uploaded, connection);
    }

    void stop() {
        // Closing the queue first stops new work before quitSafely ends the thread; quitSafely
        // still runs the messages already due.
        queue.close();
        environment.quitSafely();
    }

    /**
     * The buffer of recorded events not yet written to storage.
     */
    Persister getQueue() {
        return uploader;
    }

    private void enqueue(EventBuilder<?, ?> event, UploadPolicy policy) {
        // Stamping happens before the replay and the hand-off, so every record carries the session
        // id and time of its own tracking call.
        initEvent(this, event);
        deferredCalls.replay();
        queue.enqueueEvent(event, policy);
    }

    /**
     * The thread that records events; work for it goes through {@link #executor}.
     */
    static final class EventThread extends HandlerThread {
        EventThread() {
            super(TAG);
        }

        EventThread threadGuard() {
            return this;
        }

        boolean isEnabled() {
            return isAlive();
        }

        void verify() {
            if (Thread.currentThread() != this) {
                throw new IllegalStateException(TAG);
            }
        }
    }

    /**
     * Queue calls made before the SDK was ready, by the name of the queue method to call, and
     * make them once it is.
     */
    final class DeferredCalls {
        /**
         * Each entry pairs the name of a queue method with its argument array.
         */
        private final List<Object[]> calls = new ArrayList<Object[]>();

        synchronized void defer(String method, Object... args) {
            calls.add(new Object[]{method, args});
        }

        void replay() {
            List<Object[]> pending;
            synchronized (this) {
                // Nothing is replayed until the app state reports ready, and the calls stay queued
                // until then.
                if (calls.isEmpty() || !env.getState().isReady()) {
                    return;
                }
                // The calls are copied and cleared under the lock but invoked outside it. Other
                // threads can defer meanwhile without changing the list being iterated, and each
                // call runs once.
                pending = new ArrayList<Object[]>(calls);
                calls.clear();
            }
            for (Object[] call : pending) {
                invoke((String) call[0], (Object[]) call[1]);
            }
        }

        private void invoke(String name, Object[] args) {
            // The first public EventQueue method with the same name and argument count is called.
            // Overloads with equal counts are not told apart, and getMethods returns methods in no
            // fixed order.
            for (Method method : EventQueue.class.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        // Reflection failures, including an exception thrown by the queue method
                        // itself, are logged and the call is dropped.
                        method.invoke(queue, args);
                    } catch (ReflectiveOperationException e) {
                        Log2.error(TAG, name, e);
                    }
                    return;
                }
            }
            // Reached only when no method matched by name and count.
            Log2.warn(TAG, name);
        }
    }
}
