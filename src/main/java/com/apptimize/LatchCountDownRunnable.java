package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownRunnable extends BaseRunnable
{
    final CountDownLatch latch;
    final EventUploadQueue queue;
    
    LatchCountDownRunnable(final EventUploadQueue queue, final CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
        super();
    }
    
    @Override
    public void run() {
        synchronized (EventUploadQueue._access$1600(this.queue)) {
            this.latch.countDown();
        }
    }
}
