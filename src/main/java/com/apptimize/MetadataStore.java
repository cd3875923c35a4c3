/*
 * Keeps one name-to-value map per metadata key behind a single lock, applies partial updates to
 * those maps and returns copies, either alone or merged by kind or by a fixed list of keys.
 * Callers never receive the live maps, so changing a returned map leaves the store unchanged.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

class MetadataStore {
    private final Map<MetadataKey, Map<String, Object>> maps = new EnumMap<>(MetadataKey.class);

    /**
     * Merges values into the key's map, where a null value removes its name and any other value
     * overwrites it, and reports whether the map's contents changed.
     */
    synchronized boolean update(MetadataKey key, Map<String, Object> values) {
        if (values == null) {
            return false;
        }
        Map<String, Object> map = maps.get(key);
        if (map == null) {
            map = new HashMap<>();
            maps.put(key, map);
        }
        Map<String, Object> before = new HashMap<>(map);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                map.remove(entry.getKey());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // Example: with a map of {a=1}, values {a=1, b=null} leave {a=1}, which equals the copy
        // taken before, so this returns false and the caller sees no change.
        return !before.equals(map);
    }

    synchronized Object get(MetadataKey key, String name) {
        Map<String, Object> map = maps.get(key);
        return map == null ? null : map.get(name);
    }

    synchronized Map<String, Object> getAll(MetadataKey key) {
        Map<String, Object> map = maps.get(key);
        return map == null ? new HashMap<String, Object>() : new HashMap<>(map);
    }

    synchronized void clear(MetadataKey key) {
        maps.remove(key);
    }

    synchronized Map<String, Object> getAllValues() {
        return merge(MetadataKey.values());
    }

    synchronized Map<String, Object> getByType(MetadataKeyType type) {
        Map<String, Object> merged = new HashMap<>();
        for (MetadataKey key : MetadataKey.values()) {
            if (key.type == type) {
                merged.putAll(getAll(key));
            }
        }
        return merged;
    }

    synchronized Map<String, Object> getUserAttributes() {
        // Later keys win on duplicate names, so a custom attribute overrides a plain attribute and
        // a user attribute overrides both.
        return merge(MetadataKey.ATTRIBUTES, MetadataKey.CUSTOM_ATTRIBUTES, MetadataKey.USER_ATTRIBUTES);
    }

    synchronized Map<String, Object> getUserMetadata() {
        return getAll(MetadataKey.USER_METADATA);
    }

    private Map<String, Object> merge(MetadataKey... keys) {
        Map<String, Object> merged = new HashMap<>();
        for (MetadataKey key : keys) {
            merged.putAll(getAll(key));
        }
        return merged;
    }
}
