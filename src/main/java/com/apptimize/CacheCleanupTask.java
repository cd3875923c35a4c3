/*
 * Runnable that deletes files in the event batch queue's cache directory that no longer match any
 * needed URI. It first maps each URI to a file name through the queue, then lists the cache
 * directory and deletes each file whose name is not in that set.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends BaseRunnable {

    final EventBatchQueue uploader;

    final Set neededUris;

    CacheCleanupTask(EventBatchQueue uploader, Set uris) {
        this.uploader = uploader;
        neededUris = uris;
    }

    @Override
    public void run() {
        int stop = EventBatchQueue.stop;
        Set<String> neededNames = new HashSet<String>();

        for (URI uri : (Set<URI>) neededUris) {
            neededNames.add(uploader.fileNameFor(uri));

            if (stop != 0) {
                break;
            }
        }

        // Disk writes are allowed for this thread under StrictMode only for the cleanup, and the
        // finally block restores the previous policy even if listing or deleting throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            File[] files = EventBatchQueue.cacheDirectory(uploader.context).listFiles();
            int length = files.length;
            int i = 0;

            // Deletes every cached file that no needed URI maps to.
            do {
                if (i >= length) {
                    return;
                }

                File file = files[i];

                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }

                i++;
            } while (stop == 0);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
