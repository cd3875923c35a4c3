/*
 * getJsonType and getValueType give both classes at runtime, which erased generic types cannot do.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts a view property value (N) to and from its JSON form (J).
 */
public interface Converter<J, N> {
    J toJson(N value) throws JSONException, SdkException;

    N fromJson(J json) throws JSONException;

    Class<J> getJsonType();

    Class<N> getValueType();
}
