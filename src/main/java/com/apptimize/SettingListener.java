/*
 * Reads and writes one keyed setting value and reports whether it is still at its default.
 */
package com.apptimize;

import org.json.JSONException;

interface SettingListener<T> {
    String getKey();

    boolean isDefault();

    T getValue() throws JSONException;

    void setValue(T value);
}
