/*
 * A string-keyed map, built for an ErrorResponse, that holds an error code and its details under
 * two keys produced once in the static initializer. The constructor keeps the owner, code and
 * details as fields and also puts code and details into the map itself, so the object can be
 * handed on wherever a plain map is expected.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object> {
    private static final String[] KEYS;

    // Decodes the hidden map keys
    static {
        // The key array is filled one slot per pass of the outer loop, with each pass writing the
        // slot chosen by the previous pass: step starts at -1, so the default branch writes slot 0
        // and sets up slot 1, and case 0 then writes slot 1 and leaves the loop.
        String[] decoded = new String[2];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int current = step;
            char[] buffer = encoded.toCharArray();
            int limit = buffer.length;
            int pos = 0;
            int mode;
            if (limit == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            // The starting mode depends on the string's length, and mode then alternates between
            // transforming one character and checking whether pos has reached the length, so each
            // character is processed once before the string is stored.
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed in place with one of five key values chosen by
                        // its index modulo 5; for example, index 7 gives 7 % 5 = 2 and so key 15.
                        switch (pos % 5) {
                            case 0:
                                key = 71;
                                break;
                            case 1:
                                key = 14;
                                break;
                            case 2:
                                key = 15;
                                break;
                            case 3:
                                key = 98;
                                break;
                            default:
                                key = 39;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
        KEYS = decoded;
    }

    final ErrorResponse owner;
    final String errorCode;
    final String details;

    ErrorDetailsMap(ErrorResponse owner, String errorCode, String details) {
        super();
        boolean flag = Log2.flag;
        this.owner = owner;
        this.errorCode = errorCode;
        this.details = details;

        // Both KEYS entries are set by the static initializer before any instance can exist,
        // because class initialization completes first.
        put(KEYS[0], this.errorCode);
        put(KEYS[1], this.details);
        if (BaseRunnable.counter != 0) {
            Log2.flag = !flag;
        }
    }
}
