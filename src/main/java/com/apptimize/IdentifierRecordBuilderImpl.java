/*
 * Closes the self-typed builder chain: self returns this builder, and build creates an
 * IdentifierRecord from it.
 */
package com.apptimize;

final class IdentifierRecordBuilderImpl extends IdentifierRecordBuilder<IdentifierRecordBuilderImpl> {
    IdentifierRecordBuilderImpl(EventKind type) {
        super(type);
    }

    @Override
    IdentifierRecordBuilderImpl self() {
        return this;
    }

    @Override
    IdentifierRecord build() {
        return new IdentifierRecord(this);
    }
}
