package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimestampedValue
{
    public static boolean debugEnabled;
    private final long timestamp;
    private final double numericValue;
    private static final String[] strings = strings();

    TimestampedValue(long paramLong, double paramDouble)
    {
        this.timestamp = paramLong;
        this.numericValue = paramDouble;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public static TimestampedValue fromJson(JSONObject paramJSONObject, String paramString) throws JSONException
    {
        boolean bool = debugEnabled;
        if (paramString == null)
            paramString = paramJSONObject.getString(strings[13]);
        long l = paramJSONObject.getLong(strings[6]);
        double d = paramJSONObject.getDouble(strings[16]);
        if (strings[3].equals(paramString))
            return new LabeledValue(l, d, paramJSONObject.getString(strings[8]));
        if (strings[15].equals(paramString))
        {
            String str = null;
            if (!paramJSONObject.isNull(strings[7]))
                str = paramJSONObject.getString(strings[11]);
            return new TaggedValue(l, d, str);
        }
        if (strings[9].equals(paramString))
        {
            Integer localInteger = null;
            if (!paramJSONObject.isNull(strings[4]))
                localInteger = Integer.valueOf(paramJSONObject.getInt(strings[0]));
            return new IntegerValue(l, d, localInteger);
        }
        if (strings[10].equals(paramString))
        {
            Double localDouble = null;
            if (!paramJSONObject.isNull(strings[1]))
                localDouble = Double.valueOf(paramJSONObject.getDouble(strings[12]));
            return new DoubleValue(l, d, localDouble);
        }
        if (strings[2].equals(paramString))
        {
            JSONArray localJSONArray = paramJSONObject.optJSONArray(strings[5]);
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
        return new String(chars).intern();
    }
}
