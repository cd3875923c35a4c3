package com.apptimize;

class ServiceHolder<T> {
    private CacheStore<T> cacheStore;
    private SettingListener<T> valueStore;

    ServiceHolder() {
    }

    static SettingListener setValueStore(ServiceHolder holder, SettingListener valueStore) {
        holder.valueStore = valueStore;
        return valueStore;
    }

    static CacheStore setCacheStore(ServiceHolder holder, CacheStore cacheStore) {
        holder.cacheStore = cacheStore;
        return cacheStore;
    }

    static CacheStore getCacheStore(ServiceHolder holder) {
        return holder.cacheStore;
    }

    static SettingListener getValueStore(ServiceHolder holder) {
        return holder.valueStore;
    }
}
