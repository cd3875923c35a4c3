package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class EntriesUploadTask extends BaseRunnable {

    final EventUploadQueue queue;

    final List postedEntries;

    final HttpURLConnection httpURLConnection;

    EntriesUploadTask(EventUploadQueue q, List entries, HttpURLConnection conn) {
        queue = q;
        postedEntries = entries;
        httpURLConnection = conn;
    }

    @Override
    public void run() {
        EventUploadQueue.callEnsureHandlerThread(queue);
        queue.processUploadedBatch(postedEntries, httpURLConnection);
    }
}
