/*
 * Mutable holder that pairs a cache store with a setting listener, read and written through static
 * accessors that take the holder explicitly. Both fields start null until they are set. Each
 * setter returns the value it stored, so a caller can assign and use it in one expression.
 */
package com.apptimize;

class ServiceHolder<T> {
    CacheStore<T> converter;
    SettingListener<T> service;

    ServiceHolder() {
    }

    static SettingListener setValueStore(ServiceHolder holder, SettingListener valueStore) {
        holder.service = valueStore;
        return valueStore;
    }

    static CacheStore setCacheStore(ServiceHolder holder, CacheStore cacheStore) {
        holder.converter = cacheStore;
        return cacheStore;
    }

    static CacheStore getCacheStore(ServiceHolder holder) {
        return holder.converter;
    }

    static SettingListener getValueStore(ServiceHolder holder) {
        return holder.service;
    }
}
