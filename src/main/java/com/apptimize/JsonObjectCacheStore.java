/*
 * Turns stored text back into a JSONObject; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectCacheStore implements CacheStore<JSONObject> {
    @Override
    public JSONObject parse(String stored) throws JSONException {
        return new JSONObject(stored);
    }
}
