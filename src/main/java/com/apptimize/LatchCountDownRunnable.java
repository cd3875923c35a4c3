/*
 * Releases any thread waiting on the queue's latch by counting the latch down.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownRunnable extends BaseRunnable
{
    final CountDownLatch latch;
    final EventUploadQueue queue;
    
    LatchCountDownRunnable(final EventUploadQueue queue, final CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }
    
    @Override
    public void run() {
        // Counting down while holding the queue's selfListener monitor orders this step with any
        // other code that synchronizes on that object.
        synchronized (this.queue.selfListener) {
            this.latch.countDown();
        }
    }
}
