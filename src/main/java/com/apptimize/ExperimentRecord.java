/*
 * Immutable holder for one enrollment: the constructor copies each argument into a final field,
 * and the getters return them, boxing the id and test id as Long.
 */
package com.apptimize;

/**
 * One test enrollment: code block id, test, variant and cycle.
 */
final class ExperimentRecord {
    private final long id;
    private final long testId;
    private final String testName;
    private final String testLabel;
    private final int variantId;
    private final String variantName;
    private final long cycle;
    /**
     * The only nullable numeric field, so a record may carry no start time.
     */
    private final Long startTime;

    ExperimentRecord(long id, long testId, String testName, String testLabel, int variantId, String variantName, long cycle, Long startTime) {
        this.id = id;
        this.testId = testId;
        this.testName = testName;
        this.testLabel = testLabel;
        this.variantId = variantId;
        this.variantName = variantName;
        this.cycle = cycle;
        this.startTime = startTime;
    }

    /**
     * Autoboxed from the primitive field, so this never returns null.
     */
    Long getId() {
        return id;
    }

    Long getTestId() {
        return testId;
    }

    String getTestName() {
        return testName;
    }

    String getTestLabel() {
        return testLabel;
    }

    int getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    long getCycle() {
        return cycle;
    }

    Long getStartTime() {
        return startTime;
    }
}
