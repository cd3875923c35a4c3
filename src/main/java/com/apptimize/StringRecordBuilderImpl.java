/*
 * Closes the self-type recursion: self returns this, and build passes the builder and its fields
 * to the StringRecord constructor.
 */
package com.apptimize;

final class StringRecordBuilderImpl extends StringRecordBuilder<StringRecordBuilderImpl> {
    StringRecordBuilderImpl(EventKind type) {
        super(type);
    }

    @Override
    StringRecordBuilderImpl self() {
        return this;
    }

    @Override
    StringRecord build() {
        return new StringRecord(this);
    }
}
