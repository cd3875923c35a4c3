/*
 * A targeting criterion whose value is read from the evaluation context's attributes under a fixed
 * key. It writes that key into JSON and logs a verbose line when the value is absent. Both the
 * JSON field name and the log text come from a string table built at class load.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceCriterion extends Criterion
{
    /**
     * The superclass gets null, so lookup, serialization and logging here rely only on key.
     */
    public DeviceCriterion(String key) {
        super(null);
        this.key = key;
    }

    @Override
    public Object getValue(EvaluationContext evaluationContext) {
        // The attributes are looked up again on each call, so nothing is cached between
        // evaluations.
        return evaluationContext.getAttributes().get(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException
    {
        json.put(strings[2], key);
    }

    @Override
    public void reportMissingValue()
    {
        // The message is assembled as table entry 1, then the key, then table entry 0.
        Log2.verbose(TargetingRule.logTag, strings[1] + key + strings[0]);
    }

    private String key;

    private static final String[] strings;

    // Decodes the hidden string table
    static {
        String[] encoded = { "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // Each character is XORed with one of five keys chosen by its index modulo 5, so the
            // keys repeat every five characters; for example, index 7 gives 7 % 5 = 2 and uses 80.
            for (int i = 0; i < chars.length; i++) {
                int k;
                switch (i % 5) {
                    case 0:
                        k = 92;
                        break;
                    case 1:
                        k = 41;
                        break;
                    case 2:
                        k = 80;
                        break;
                    case 3:
                        k = 12;
                        break;
                    default:
                        k = 124;
                        break;
                }
                chars[i] = (char) (chars[i] ^ k);
            }
            // Interning makes equal results share one String instance.
            strings[n] = new String(chars).intern();
        }
    }
}
