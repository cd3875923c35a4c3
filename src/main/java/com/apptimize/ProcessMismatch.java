/*
 * A map describing a received unique value that differs from the local one: it holds the event
 * name, key, arguments as text, and both values.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ProcessMismatch extends HashMap<String, Object> {
    // Hidden keys, like the router's Bundle keys.
    private static final String[] KEYS = {"", "", "", "", ""};

    final ProcessMessageRouter router;

    ProcessMismatch(ProcessMessageRouter router, String eventName, String eventKey, Object[] args,
                    long receivedUniqueData, long localUniqueData) {
        this.router = router;
        put(KEYS[0], eventName);
        put(KEYS[1], eventKey);
        // The arguments are stored as one Arrays.toString string rather than as the array itself.
        put(KEYS[2], Arrays.toString(args));
        put(KEYS[3], receivedUniqueData);
        put(KEYS[4], localUniqueData);
    }
}
