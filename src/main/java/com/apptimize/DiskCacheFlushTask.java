/*
 * Runnable that tells the event batch queue it holds to flush its cache.
 */
package com.apptimize;

class DiskCacheFlushTask extends BaseRunnable {

    final EventBatchQueue cache;

    DiskCacheFlushTask(EventBatchQueue assetCache) {
        cache = assetCache;
    }

    @Override
    public void run() {
        cache.flushCache();
    }
}
