/*
 * Keeps the latest non-null value and reports VALUE_CHANGED through errorResponse with a
 * ValueUpdateTask that carries the new value and the converted default.
 */
package com.apptimize;

class ValueUpdater {
    private final ErrorResponse errorResponse;
    public String value;

    private ValueUpdater(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
        this.value = null;
    }

    /**
     * A null newValue changes nothing; an empty default is passed through without calling
     * PayloadCodec.convert.
     */
    public void sendUpdate(String newValue, String defaultValue) {
        if(newValue != null) {
            this.value = newValue;
            String defaultEncoded = "".equals(defaultValue)?"":PayloadCodec.convert(defaultValue);
            this.errorResponse.report(ReportKind.VALUE_CHANGED, new ValueUpdateTask(this, newValue, defaultEncoded));
        }

    }
}
