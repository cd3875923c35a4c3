/*
 * Flushes the runtime's primary and secondary writers, each under its own lock, then clears the
 * runtime's flushPending flag.
 */
package com.apptimize;

class WriterFlushTask extends BaseRunnable {

    final ApptimizeRuntime runtime;
    private static final String[] logMessages;

    static
    {
        {

            String[] table = new String[2];

            table[0] = "";
            table[1] = "";
            logMessages = table;
        }
    }

    WriterFlushTask(ApptimizeRuntime rt) {
        runtime = rt;
    }

    @Override
    public void run()
    {
        // A failed flush is caught and logged, so the other writer is still flushed and the flag
        // is still cleared.
        if (runtime.primaryWriter != null) {
            // Locking the writer keeps other code that locks the same writer from using it during
            // the flush.
            synchronized (runtime.primaryWriter) {
                try {
                    runtime.primaryWriter.flush();
                } catch (Exception ex) {
                    Log2.error(ApptimizeRuntime.TAG, logMessages[1], ex);
                }
            }
        }

        if (runtime.secondaryWriter != null) {
            synchronized (runtime.secondaryWriter) {
                try {
                    runtime.secondaryWriter.flush();
                } catch (Exception ex) {
                    Log2.error(ApptimizeRuntime.TAG, logMessages[0], ex);
                }
            }
        }

        // Cleared on every run, including when both writers are null or a flush threw.
        runtime.flushPending = false;
    }
}
