/*
 * Writes events out as JSON and reads single fields back from raw JSON objects, taking every key
 * from one shared table that is unmasked once when the class loads. toJson writes the shared
 * fields, then hands the object to writeExtras for the subclass's own fields. The static readers
 * and stripFieldFromAll use the same table, so their indexes must match those used by toJson.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SerializableEvent {

    // JSON keys, stored masked and unmasked once at class load.
    private static final String[] jsonKeys = unmaskAll(new String[] {
            "d|", "|a", "yi", "m|", "d|", "yi", "}q", "k|", "|a", "la", "zj", "|a", "la"
    });

    private static final String className = SerializableEvent.class.getSimpleName();

    /**
     * Filled in the static block from each EventType's V3 prefix; if two types share a prefix, the
     * one later in values() order replaces the earlier.
     */
    public static final Map<String, EventType> typeByPrefix = new HashMap<String, EventType>();

    // When non-zero, stripFieldFromAll stops after the first event.
    public static int counter;

    static {
        for (EventType type : EventType.values()) {
            typeByPrefix.put(type.getV3Prefix(), type);
        }
    }

    /**
     * XORs each character with a mask picked by its position modulo 5, so position 7 uses 105.
     * Applying the same XOR again restores the input. Interning lets equal keys share one String
     * instance.
     */
    private static String[] unmaskAll(String[] masked) {
        String[] result = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            char[] chars = masked[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 105;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            result[index] = new String(chars).intern();
        }
        return result;
    }


    /**
     * Called by toJson after the common fields are written, so a subclass that puts an existing
     * key replaces that value.
     */
    protected abstract void writeExtras(JSONObject event) throws JSONException;

    public static long readDuration(JSONObject json) throws JSONException {
        // getLong throws JSONException when the key is absent or its value cannot be read as a
        // number.
        return json.getLong(jsonKeys[12]);
    }

    static long readLong(JSONObject json) throws JSONException {
        return json.getLong(jsonKeys[0]);
    }

    static Map<String, Object> readAttributes(JSONObject serializedEvent) throws JSONException {
        // optJSONObject gives null when the key is missing or holds a non-object value, and both
        // cases return an empty mutable map.
        JSONObject attributes = serializedEvent.optJSONObject(jsonKeys[2]);
        if (attributes != null) {
            return JsonUtils.toMap(attributes);
        } else {
            return new HashMap<String, Object>();
        }
    }

    /**
     * {@link org.json.JSONObject#optString(String)} is not
     * giving possibility to check if the actual value is empty or not.
     * @param jsonObject instance
     * @return Parsed string or <code>null</code>
     */
    public static String readOptionalString(JSONObject jsonObject) {
        String string = jsonObject.optString(jsonKeys[11]);

        // An empty string is a magic value which is returned by string optional getter
        // when value is not present.
        if (string != null && string.length() == 0) {
            return null;
        }
        return string;
    }

    /**
     * Removes the same key from every event in the list.
     */
    public static void stripFieldFromAll(List<JSONObject> events) {
        // Read once before the loop, so a change to counter during iteration does not affect this
        // call.
        int guard = counter;
        for (JSONObject event : events) {
            // Events without the key are left unchanged.
            event.remove(jsonKeys[1]);
            if (guard != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(jsonKeys[9], createdAt);
        result.put(jsonKeys[4], startedAt);
        result.put(jsonKeys[3], endedAt);
        result.put(jsonKeys[10], updatedAt);
        result.put(jsonKeys[7], sequenceNumber);
        // Wraps the attribute map in a new JSONObject built from its entries.
        result.put(jsonKeys[5], new JSONObject(attributes));
        result.put(jsonKeys[6], type.getLabel());
        // Null and empty details are both left out of the output.
        if (detail != null && detail.length() > 0) {
            result.put(jsonKeys[8], detail);
        }

        writeExtras(result);
        return result;
    }

    public final EventKind type;

    public final String detail;
    public final long createdAt;
    private final long startedAt;
    private final long endedAt;
    private final long updatedAt;
    private final long sequenceNumber;

    private final Map<String, Object> attributes;

    protected SerializableEvent(EventBuilder<?, ?> builder) {
        this.type = builder.type;
        this.detail = builder.detail;
        this.createdAt = builder.createdAt;
        this.startedAt = builder.startedAt;
        this.endedAt = builder.endedAt;
        this.updatedAt = builder.updatedAt;
        this.sequenceNumber = builder.sequenceNumber;
        // Copying the builder's map means later changes to the builder do not reach this event,
        // and the unmodifiable wrapper rejects writes through the field.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(builder.attributes));
    }
}
