/*
 * Turns stored text back into a JSONArray; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

class JsonArrayCacheStore implements CacheStore<JSONArray> {
    @Override
    public JSONArray parse(String stored) throws JSONException {
        return new JSONArray(stored);
    }
}
