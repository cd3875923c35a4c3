/*
 * Parses stored decimal text into a Long; bad text throws NumberFormatException.
 */
package com.apptimize;

class LongCacheStore implements CacheStore<Long> {
    @Override
    public Long parse(String stored) {
        return Long.valueOf(stored);
    }
}
