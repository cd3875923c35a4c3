package com.apptimize;

class DiskCacheFlushTask extends BaseRunnable {

    final EventBatchQueue uploader;

    DiskCacheFlushTask(EventBatchQueue u) {
        uploader = u;
    }

    @Override
    public void run() {
        uploader.flushCache();
    }
}
