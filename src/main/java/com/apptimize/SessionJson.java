/*
 * A JSON object filled at construction with four integer entries, whose keys come from a table of
 * strings decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionJson extends JSONObject
{
    private static final String strings[] = strings();

    private static String[] strings()
    {
        String[] encoded = { "", "", "", "", "" };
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
                    key = 8;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the shared canonical instance of the decoded text.
        return new String(chars).intern();
    }

    SessionJson()
    {
        try
        {
            // Keys come from table slots 0, 4, 1 and 3, with values 0, 1, 3 and 2, and slot 2
            // serves as the log message. If a put throws, the entries after it are skipped and the
            // object is left partly filled.
            put(strings[0], 0);
            put(strings[4], 1);
            put(strings[1], 3);
            put(strings[3], 2);
            return;
        }
        catch (JSONException e)
        {
            Log2.error(ResourceBinder.logTag, strings[2], e);
        }
    }
}
