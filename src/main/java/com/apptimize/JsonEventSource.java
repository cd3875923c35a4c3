/*
 * An event sink that also supplies a timestamp and old and new events as JSON arrays.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonEventSource extends EventSink {

    Long getTimestamp();

    JSONArray getOldEvents(EvaluationContext evaluationContext);

    JSONArray getNewEvents(EvaluationContext evaluationContext);

}
