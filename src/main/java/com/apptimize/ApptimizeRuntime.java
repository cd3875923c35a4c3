/*
 * Routes log and trace text to two optional writers of the one installed console instance, then
 * schedules a background flush. Both static entry points do nothing while console is null, and a
 * null writer drops only its own kind of message.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

class ApptimizeRuntime {
    static final String TAG = "Runtime";
    static volatile Tracer tracer;
    static volatile ApptimizeRuntime console;

    final Writer primaryWriter;
    final Writer secondaryWriter;
    volatile boolean flushPending;

    interface Tracer {
        void begin(ActivityTask task);

        void beginRunnable(BaseRunnable task);

        void end();
    }

    ApptimizeRuntime(Writer primaryWriter, Writer secondaryWriter) {
        this.primaryWriter = primaryWriter;
        this.secondaryWriter = secondaryWriter;
    }

    static void log(String message) {
        // Read once into a local, so a concurrent change of console cannot swap the instance
        // between the null check and the write.
        ApptimizeRuntime runtime = console;
        if (runtime != null) {
            runtime.write(runtime.primaryWriter, message);
        }
    }

    static void trace(String message) {
        ApptimizeRuntime runtime = console;
        if (runtime != null) {
            runtime.write(runtime.secondaryWriter, message);
        }
    }

    private void write(Writer writer, String message) {
        if (writer == null) {
            return;
        }
        // Locks per writer, so a message and its newline are never split by another write made
        // through this class.
        synchronized (writer) {
            try {
                writer.write(message);
                writer.write('\n');
            } catch (IOException e) {
                // A failed write is logged and returns before any flush is scheduled.
                Log2.error(TAG, message, e);
                return;
            }
        }
        // While flushPending is set, further writes submit no more flush tasks, so a burst of
        // messages queues a single flush.
        if (!flushPending) {
            flushPending = true;
            Executors.backgroundExecutor.submit(new WriterFlushTask(this));
        }
    }
}
