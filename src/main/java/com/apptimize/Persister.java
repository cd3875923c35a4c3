/*
 * Buffers recorded events and writes them to storage in one transaction per flush. The first add
 * after a flush posts one delayed flush, so a burst of adds costs a single storage write. flush
 * clears the scheduled flag first, so adds made after it schedule a new flush. requestUpload
 * flushes and then asks the sender to upload, unless shutdown has already run.
 */
package com.apptimize;

import android.database.SQLException;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds recorded events in memory and writes them to the event storage a moment later, or at
 * once when an upload is requested.
 */
class Persister extends BufferedStream {
    static final long FLUSH_DELAY = 1000L;

    private final AppContext env;
    private final SnapshotProvider storage;
    private final Handler handler;
    private final RequestSender sender;
    private final List<SerializableEvent> buffer = new ArrayList<SerializableEvent>();
    private int written;
    private boolean flushScheduled;
    private boolean closed;

    Persister(AppContext env, SnapshotProvider storage, Handler handler, RequestSender sender) {
        this.env = env;
        this.storage = storage;
        this.handler = handler;
        this.sender = sender;
    }

    synchronized void add(SerializableEvent event) {
        buffer.add(event);
        if (!flushScheduled) {
            flushScheduled = true;
            handler.postDelayed(new PersisterFlushRunnable(env, this), FLUSH_DELAY);
        }
    }

    synchronized int size() {
        return buffer.size();
    }

    synchronized void writeTo(StorageWriter writer) {
        writer.insert(new ArrayList<SerializableEvent>(buffer));
        // Remembers how many events went to the writer, so that onCommitted removes exactly those.
        written = buffer.size();
    }

    synchronized void onCommitted() {
        // Removes the handed-over events from the front of the buffer; events added later stay for
        // the next flush.
        buffer.subList(0, written).clear();
        written = 0;
    }

    @Override
    synchronized void flush() {
        flushScheduled = false;
        if (buffer.isEmpty()) {
            return;
        }
        try {
            StorageWriter writer = storage.provide().openWriter();
            boolean committed = false;
            try {
                writeTo(writer);
                writer.commit();
                committed = true;
            } finally {
                // The writer is always closed, but events leave the buffer only after a successful
                // commit, so a failed write keeps them for the next flush.
                writer.close();
                if (committed) {
                    onCommitted();
                }
            }
        } catch (SQLException e) {
            Log2.error(EventTracker.TAG, e.getMessage(), e);
        }
    }

    void requestUpload() {
        flush();
        synchronized (this) {
            if (closed) {
                return;
            }
        }
        sender.sendNow();
    }

    synchronized void shutdown() {
        closed = true;
        handler.post(new DeferredFlushTask(this));
    }
}
