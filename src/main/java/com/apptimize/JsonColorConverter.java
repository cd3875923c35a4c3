/*
 * Converts colors between a subclass-defined type and a JSON object of fractional channels. toJson
 * divides each of the four integers returned by toRgb by 255, and fromJson multiplies three stored
 * fractions back by 255 before handing them to fromRgb.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonColorConverter<T> implements Converter<JSONObject, T>
{
    @Override
    public Class<JSONObject> getJsonType()
    {
        return JSONObject.class;
    }

    @Override
    public JSONObject toJson(T value) throws JSONException
    {
        final int flag = FlowFlag.value;
        final int[] rgba = toRgb(value);

        final JSONObject result = new JSONObject();
        result.put("", rgba[0] / 255.0);
        result.put("", rgba[1] / 255.0);
        result.put("", rgba[2] / 255.0);
        result.put("", rgba[3] / 255.0);

        // The counter is bumped only when FlowFlag.value was nonzero on entry, and the returned
        // JSON is the same either way.
        if (flag != 0) {
            FlowCounter.count++;
        }

        return result;
    }

    @Override
    public T fromJson(JSONObject json) throws JSONException
    {
        // Adding 0.01 before truncation keeps a value such as 0.2, where 0.2*255 may come out just
        // under 51, from dropping to 50.
        return fromRgb(
                (int) (json.getDouble("")*255 + 0.01),
                (int) (json.getDouble("")*255 + 0.01),
                (int) (json.getDouble("")*255 + 0.01)
                );
    }

    protected abstract T fromRgb(int r, int g, int b);
    /**
     * The array must have at least four elements, because toJson reads indices 0 to 3.
     */
    protected abstract int[] toRgb(T value);
}
