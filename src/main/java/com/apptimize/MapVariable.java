/*
 * Builds and serializes a variable whose value maps string keys to values of one primitive kind.
 * fromJson reads the type and the attributes object, converts each entry with the getter for that
 * type, and returns a MapVariable, or an UnsupportedVariable when the type matches none of the
 * getters. writeJson writes the parent's fields, then the attributes as a nested object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a variable holding a map of Strings to primitive types
 */
public class MapVariable extends ValueVariable {

    /**
     * Null when the source JSON had no attributes; individual values may also be null.
     */
    private final Map<String, Object> attributes;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Keeps the given map reference without copying, so later changes by the caller show through
     * getAttributes.
     */
    public MapVariable(String name, String type, Map<String, Object> value, boolean maxVersionFromCode, DeferredVariable deferredApptimizeVar, VariableProcessor processor) {
        super(name, type, maxVersionFromCode, deferredApptimizeVar, processor);
        this.attributes = value;
    }

    // Stored strings are masked with a repeating five-value XOR key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 100;
                    break;
                default:
                    mask = 81;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static AbstractVariable fromJson(JSONObject json, DeferredVariable deferredApptimizeVar, VariableProcessor processor) throws JSONException {
        // When AbstractVariable.controlFlag is 0, each matching branch below moves straight to the
        // next key; otherwise control falls through to the later checks.
        int flag = AbstractVariable.controlFlag;
        String type = json.getString(strings[12]);
        // Stays null when the attributes field is JSON null, giving a MapVariable with no
        // attributes.
        Map<String, Object> attributesMap = null;

        if (!json.isNull(strings[10])) {
            JSONObject attributes = json.getJSONObject(strings[8]);
            attributesMap = new HashMap<>();
            for (@SuppressWarnings("unchecked")
                 Iterator<String> itr = attributes.keys(); itr.hasNext();) {
                String key = itr.next();

                // A JSON null becomes a null map entry whatever the declared type.
                if (attributes.isNull(key)) {
                    attributesMap.put(key, null);
                    if (flag == 0) {
                        continue;
                    }
                }
                // Every key is read with the same getter, chosen by comparing the declared type
                // against four names in turn.
                if (strings[3].equals(type)) {
                    attributesMap.put(key, attributes.getString(key));
                    if (flag == 0) {
                        continue;
                    }
                }
                if (strings[13].equals(type)) {
                    attributesMap.put(key, attributes.getInt(key));
                    if (flag == 0) {
                        continue;
                    }
                }
                if (strings[7].equals(type)) {
                    attributesMap.put(key, attributes.getDouble(key));
                    if (flag == 0) {
                        continue;
                    }
                }
                if (strings[4].equals(type)) {
                    attributesMap.put(key, attributes.getBoolean(key));
                    if (flag == 0) {
                        continue;
                    }
                }
                Log2.warn(AbstractVariable.TAG, strings[11] + json.getString(strings[14]) + strings[15] + type + strings[5]);

                // The first such key abandons the whole variable; an empty attributes object never
                // enters the loop, so it yields an empty map even for an unrecognized type.
                return new UnsupportedVariable(json, null);
            }
        }

        // optBoolean yields false when the maxVersionFromCode field is absent.
        return new MapVariable(json.getString(strings[6]), type, attributesMap, json.optBoolean(strings[9]), deferredApptimizeVar, processor);
    }

    @Override
    public Map<String, Object> getAttributes() {
        // Returns the stored map itself, so callers share it with this variable.
        return attributes;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        int flag = AbstractVariable.controlFlag;
        super.writeJson(json);
        if (attributes != null) {
            JSONObject attributesJson = new JSONObject();
            for (Map.Entry<String, Object> en : attributes.entrySet()) {
                // Null values are written as JSONObject.NULL so the key survives; JSONObject.put
                // with null would remove the key instead.
                if (en.getValue() != null) {
                    attributesJson.put(en.getKey(), en.getValue());
                    if (flag != 0) {
                        attributesJson.put(en.getKey(), JSONObject.NULL);
                    }
                } else {
                    attributesJson.put(en.getKey(), JSONObject.NULL);
                }
                if (flag != 0) {
                    break;
                }
            }
            json.put(strings[1], attributesJson);
            if (flag == 0) {
                return;
            }
        }
        // Reached when attributes is null: the key is written with an explicit JSON null rather
        // than left out.
        json.put(strings[2], JSONObject.NULL);
    }

    @Override
    public String getTypeName() {
        return strings[0];
    }
}
