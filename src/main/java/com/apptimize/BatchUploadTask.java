package com.apptimize;

import java.net.URI;

class BatchUploadTask extends BaseRunnable {
    final int val$batchNumber;
    final URI val$uri;
    final EventBatchQueue uploader;

    BatchUploadTask(EventBatchQueue batchUploader, URI uri, int i) {
        this.uploader = batchUploader;
        this.val$uri = uri;
        this.val$batchNumber = i;
    }

    @Override
    public void run() {
        this.uploader.upload(this.val$uri, this.val$batchNumber);
    }
}
