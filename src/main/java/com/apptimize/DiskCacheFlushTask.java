package com.apptimize;

class DiskCacheFlushTask extends BaseRunnable {

    final BatchUploader uploader;

    DiskCacheFlushTask(BatchUploader u) {
        uploader = u;
    }

    @Override
    public void run() {
        uploader.flushCache();
    }
}
