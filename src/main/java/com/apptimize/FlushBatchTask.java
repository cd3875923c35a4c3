/*
 * Runnable that removes one batch's callback list from the queue's batches map, keyed by batch
 * number, and completes the callbacks in list order. Because the list is removed before
 * completing, a later task for the same number finds no entry and does nothing, and an unknown
 * number likewise yields null.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class FlushBatchTask extends BaseRunnable {

    final int batchNumber;

    final EventBatchQueue queue;

    FlushBatchTask(EventBatchQueue queue, int batchNumber) {
        this.queue = queue;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int stop = EventBatchQueue.stop;
        List<ChangesAppliedCallback> callbacks = queue.batches.remove(Integer.valueOf(batchNumber));

        if (callbacks != null) {
            Iterator<ChangesAppliedCallback> iterator = callbacks.iterator();

            do {
                if (!iterator.hasNext()) {
                    return;
                }

                iterator.next().complete();
            } while (stop == 0);
        }
    }
}
