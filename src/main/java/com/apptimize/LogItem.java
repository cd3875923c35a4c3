/*
 * Anything that can render itself as a JSON object for logging.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

interface LogItem {
    JSONObject toJson() throws JSONException;
}
