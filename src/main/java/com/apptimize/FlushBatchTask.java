package com.apptimize;

import java.util.Iterator;
import java.util.List;

class FlushBatchTask extends BaseRunnable {

    final int batchNumber;

    final EventBatchQueue queue;

    FlushBatchTask(EventBatchQueue q, int n) {
        queue = q;
        batchNumber = n;
    }

    @Override
    public void run() {
        int stop = EventBatchQueue.stop;
        List<ChangesAppliedCallback> callbacks = (List<ChangesAppliedCallback>) queue.batches.remove(Integer.valueOf(batchNumber));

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
