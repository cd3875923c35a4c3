/*
 * Ensures the queue's handler thread, waits up to one second on a countdown latch, then clears the
 * queue's pending latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchAwaitRunnable extends BaseRunnable
{
    final CountDownLatch latch;
    final EventUploadQueue queue;
    
    LatchAwaitRunnable(final EventUploadQueue queue, final CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }
    
    @Override
    public void run() {
        try {
            this.queue.ensureHandlerThread();
            this.latch.await(1L, TimeUnit.SECONDS);
            // compareAndSet clears pendingLatch only if it still holds this latch, so a newer
            // latch set in the meantime is kept. This runs whether the wait timed out or the count
            // reached zero.
            this.queue.pendingLatch.compareAndSet(this.latch, null);
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag so code further up the stack can see it; pendingLatch is
            // not cleared on this path.
            Thread.currentThread().interrupt();
        }
    }
}
