/*
 * Saves TagManager's tags under TagManager.TAG as a JSON object of string arrays and restores them
 * from that form. setValue builds a complete new map and installs it with one assignment under the
 * owner's lock, rather than filling the existing map in place.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TagSettingObserver implements SettingListener<JSONObject> {
    final TagManager owner;

    TagSettingObserver(TagManager owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return TagManager.TAG;
    }

    @Override
    public boolean isDefault() {
        return owner.getTags().isEmpty();
    }

    @Override
    public JSONObject getValue() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : owner.getTags().entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }

    @Override
    public void setValue(JSONObject value) {
        // A null value installs an empty map instead of keeping the old tags.
        Map<String, Set<String>> tags = new HashMap<>();
        if (value != null) {
            for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key whose value is not an array gets an empty set. optString renders numbers
                // as text (3 becomes "3"), and duplicate items collapse in the set.
                JSONArray array = value.optJSONArray(key);
                Set<String> set = new HashSet<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    set.add(array.optString(i));
                }
                tags.put(key, set);
            }
        }
        synchronized (owner) {
            owner.tags = Collections.unmodifiableMap(tags);
        }
    }
}
