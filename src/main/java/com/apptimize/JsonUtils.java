/*
 * Converts between org.json trees and plain Java maps and lists, recursing through nested values
 * in both directions. fromJsonValue and toJsonValue do the per-value step: objects and arrays
 * recurse, JSONObject.NULL becomes Java null and back, and any other value passes through
 * unchanged. isEqual unwraps both values this way before comparing them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtils {
    private JsonUtils() {
    }

    @SuppressWarnings("unchecked")
    static <K> Map<K, Object> toMap(JSONObject json) throws JSONException {
        Map<K, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put((K) key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into text with String.valueOf, so a null key becomes "null", and
            // keys 1 and "1" collide, with the later entry winning.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJsonValue(value));
        }
        return array;
    }

    static boolean isEqual(Object a, Object b) throws JSONException {
        Object left = fromJsonValue(a);
        Object right = fromJsonValue(b);
        if (left instanceof Number && right instanceof Number) {
            // Integer 1 and Double 1.0 count as equal here, although equals would reject them; NaN
            // is never equal to itself.
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        // Non-numbers fall back to equals, so maps and lists compare by content, but numbers
        // nested inside them use equals too, and there 1 and 1L differ.
        return left == null ? right == null : left.equals(right);
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJsonArray((List<?>) value);
        }
        return value == null ? JSONObject.NULL : value;
    }
}
