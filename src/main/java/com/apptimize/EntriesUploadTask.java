/*
 * Hands a posted batch of entries, and the connection used to post them, to the upload queue for
 * processing.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class EntriesUploadTask extends BaseRunnable {

    final EventUploadQueue queue;

    final List postedEntries;

    final HttpURLConnection httpURLConnection;

    EntriesUploadTask(EventUploadQueue uploadQueue, List entries, HttpURLConnection conn) {
        queue = uploadQueue;
        postedEntries = entries;
        httpURLConnection = conn;
    }

    @Override
    public void run() {
        // The handler-thread check comes before the batch is processed, the same order
        // StartSyncTask and WhitelistApplyTask follow.
        queue.ensureHandlerThread();
        queue.processUploadedBatch(postedEntries, httpURLConnection);
    }
}
