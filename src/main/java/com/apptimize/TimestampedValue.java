/*
 * Base of timestamped numeric values parsed from JSON. fromJson reads the timestamp and number
 * that every kind shares, then picks a subclass by comparing the type against entries of a static
 * string table. That table is built once, at class load, by decode. Each kind then reads its own
 * extra field, the snapshot kind parses a weighted page list, and a type that matches no entry
 * ends in a JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimestampedValue
{
    /**
     * Read once at the start of fromJson; when it is set, each parsed snapshot increments
     * DebugCounter.count.
     */
    public static boolean debugEnabled;
    private final long timestamp;
    private final double numericValue;
    private static final String[] strings = strings();

    TimestampedValue(long timestamp, double numericValue)
    {
        this.timestamp = timestamp;
        this.numericValue = numericValue;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public static TimestampedValue fromJson(JSONObject json, String type) throws JSONException
    {
        boolean bool = debugEnabled;
        // When no type is passed in, it is read from the JSON object itself.
        if (type == null)
            type = json.getString(strings[13]);
        long l = json.getLong(strings[6]);
        double d = json.getDouble(strings[16]);
        // Type checks run in table order and the first match wins; a type matching none reaches
        // the throw at the end.
        if (strings[3].equals(type))
            return new LabeledValue(l, d, json.getString(strings[8]));
        if (strings[15].equals(type))
        {
            String tag = null;
            // An explicit JSON null leaves the optional field null rather than failing the parse.
            if (!json.isNull(strings[7]))
                tag = json.getString(strings[11]);
            return new TaggedValue(l, d, tag);
        }
        if (strings[9].equals(type))
        {
            Integer localInteger = null;
            if (!json.isNull(strings[4]))
                localInteger = Integer.valueOf(json.getInt(strings[0]));
            return new IntegerValue(l, d, localInteger);
        }
        if (strings[10].equals(type))
        {
            Double localDouble = null;
            if (!json.isNull(strings[1]))
                localDouble = Double.valueOf(json.getDouble(strings[12]));
            return new DoubleValue(l, d, localDouble);
        }
        if (strings[2].equals(type))
        {
            // optJSONArray gives null for a missing or non-array field, which is parsed as an
            // empty array, so the snapshot has no pages.
            JSONArray localJSONArray = json.optJSONArray(strings[5]);
            ExperimentSnapshot localExperimentSnapshot = new ExperimentSnapshot(l, d, WeightedPage.fromJsonArray(localJSONArray == null ? new JSONArray() : localJSONArray));
            if (bool)
                DebugCounter.count = 1 + DebugCounter.count;
            return localExperimentSnapshot;
        }
        throw new JSONException(strings[14]);
    }

    private static String[] strings()
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        // Each entry is decoded on its own, so the table keeps the same length and order as the
        // encoded array.
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
        return strings;
    }

    // XOR-decodes a string table entry with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            int key;
            // The key cycles with period five over character positions, so position 7 uses the
            // same key as position 2.
            switch (index % 5)
            {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
