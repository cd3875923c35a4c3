/*
 * Two parallel maps share the same owner keys, one mapping each owner to its tracker and one to
 * its path list. Nothing here synchronizes access to them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per tracked owner (activity, fragment or object): its tracker and its screen path list. Owners are held weakly
 * when asked, so activities and objects can be collected.
 */
final class TrackerMap<K> {
    private final Map<K, ChangeListener> trackers;
    private final Map<K, List<FragmentHandle>> views;

    TrackerMap(boolean weakKeys) {
        // Both maps get the same key strength, so the weak setting applies to trackers and path
        // lists alike.
        trackers = weakKeys ? new WeakHashMap<K, ChangeListener>() : new HashMap<K, ChangeListener>();
        views = weakKeys ? new WeakHashMap<K, List<FragmentHandle>>() : new HashMap<K, List<FragmentHandle>>();
    }

    ChangeListener getTracker(K key) {
        return trackers.get(key);
    }

    void putTracker(K key, ChangeListener tracker) {
        trackers.put(key, tracker);
    }

    List<FragmentHandle> getViews(K key) {
        return views.get(key);
    }

    void putViews(K key, List<FragmentHandle> list) {
        views.put(key, list);
    }

    void removeObjectViews(K key) {
        views.remove(key);
    }

    ChangeListener remove(K key) {
        // Clears both entries, while removeObjectViews drops only the path list and keeps the
        // tracker.
        views.remove(key);
        return trackers.remove(key);
    }

    Collection<ChangeListener> getTrackers() {
        // Copies are returned so callers can iterate while the maps change or weak keys are
        // cleared.
        return new ArrayList<>(trackers.values());
    }

    Collection<K> getKeys() {
        return new ArrayList<>(trackers.keySet());
    }
}
