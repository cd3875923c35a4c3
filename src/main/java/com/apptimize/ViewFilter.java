package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view changes of the currently applied experiments, with a revision that grows on every update.
 */
final class ViewFilter {
    private volatile List<JSONObject> changes = new ArrayList<>();
    /**
     * Starts at 0 and grows by one on each update, so it is 1 after the first update.
     */
    private volatile Integer revision = 0;

    static ViewFilter defaultFilter() {
        return new ViewFilter();
    }

    Integer getRevision() {
        return revision;
    }

    /**
     * Synchronized so that concurrent updates do not lose an increment; readers see the volatile
     * fields without locking.
     */
    synchronized void update(List experiments) {
        changes = changesOf(experiments);
        revision = revision + 1;
    }

    NodeState stateFor(FragmentHandle root) {
        // Built from the current changes and revision on each call.
        return NodeState.of(changes, revision).derive(root, null);
    }

    static List<JSONObject> changesOf(List experiments) {
        List<JSONObject> result = new ArrayList<>();
        // A null list yields no changes; the elements must be ExperimentInfo or the cast throws.
        if (experiments == null) {
            return result;
        }
        for (Object experiment : experiments) {
            JSONArray list = ((ExperimentInfo) experiment).getChanges();
            for (int i = 0; list != null && i < list.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject change = list.optJSONObject(i);
                if (change != null) {
                    result.add(change);
                }
            }
        }
        return result;
    }
}
