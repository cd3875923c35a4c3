/*
 * Runnable that asks the event batch queue to upload the numbered batch to the given URI, which
 * defers that call to whoever runs the task.
 */
package com.apptimize;

import java.net.URI;

class BatchUploadTask extends BaseRunnable {
    final int batchNumber;
    final URI uri;
    final EventBatchQueue uploader;

    BatchUploadTask(EventBatchQueue uploader, URI uri, int batchNumber) {
        this.uploader = uploader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        this.uploader.upload(this.uri, this.batchNumber);
    }
}
