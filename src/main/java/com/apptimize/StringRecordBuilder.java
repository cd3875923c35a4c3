package com.apptimize;

abstract class StringRecordBuilder<B extends StringRecordBuilder<B>> extends EventBuilder<StringRecord, B> {
    private String value;

    StringRecordBuilder(EventKind type) {
        super(type);
    }

    B setValue(String value) {
        this.value = value;
        return self();
    }

    static String _access$3100(StringRecordBuilder<?> builder) {
        return builder.value;
    }
}
