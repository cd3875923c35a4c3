/*
 * Builds a map with two entries describing a JSONException: the class name of the holder's service
 * and the exception message. The two keys come from a string table built once in the static
 * initializer.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

class StorageErrorDetails extends HashMap<String, Object> {
    private final SettingsStore settingsStore;
    private final ServiceHolder serviceHolder;
    private final JSONException exception;
    private static final String[] strings;

    // Decodes the hidden string table
    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with one of five values chosen by its position modulo 5,
                // so the sequence of values repeats every five characters.
                switch (i % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    StorageErrorDetails(SettingsStore settingsStore, ServiceHolder serviceHolder, JSONException exception) {
        this.settingsStore = settingsStore;
        this.serviceHolder = serviceHolder;
        this.exception = exception;

        // serviceHolder.service must be non-null, or getClass throws. A null exception message is
        // stored as a null value, which HashMap allows.
        put(strings[1], serviceHolder.service.getClass().getName());
        put(strings[0], exception.getMessage());
    }
}
