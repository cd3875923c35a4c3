/*
 * JSON entry holding a timestamp and the old and new events that the source yields for the given
 * context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class BatchItem extends JSONObject {
    // Hidden (empty) JSON keys.
    private static final String[] KEYS = {"", "", ""};

    BatchItem(EventReporter reporter, Long timestamp, JsonEventSource source, EvaluationContext context) throws JSONException {
        // Under org.json, putting a null timestamp removes that key instead of storing null.
        put(KEYS[0], timestamp);
        put(KEYS[1], source.getOldEvents(context));
        put(KEYS[2], source.getNewEvents(context));
    }
}
