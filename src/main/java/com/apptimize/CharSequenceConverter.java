/*
 * Converts text values to and from JSON strings.
 */
package com.apptimize;

public class CharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String toJson(CharSequence value) {
        // toString flattens styled text, so spans are lost; null stays null.
        return value == null ? null : value.toString();
    }

    @Override
    public CharSequence fromJson(String json) {
        // A String already is a CharSequence, so no conversion is needed.
        return json;
    }

    @Override
    public Class<String> getJsonType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueType() {
        return CharSequence.class;
    }
}
