/*
 * Turns a stored string back into a value, throwing JSONException when it cannot.
 */
package com.apptimize;

import org.json.JSONException;

interface CacheStore<T> {
    T parse(String stored) throws JSONException;
}
