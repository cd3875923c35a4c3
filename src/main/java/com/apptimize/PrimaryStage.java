/*
 * Each visit gives the variant the next slice of its test's buckets, and sets picked when the
 * user's bucket falls in that slice.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Allocates the user to one variant per test: the variants of a test share 100 buckets in data order by weight.
 */
class PrimaryStage implements FilterContext {
    private PipelineRunner runner;
    private final Map<Long, Integer> filled = new HashMap<Long, Integer>();
    private boolean picked;

    void setRunner(PipelineRunner runner) {
        this.runner = runner;
    }

    /**
     * Whether the variant visited last is the user's.
     */
    boolean picked() {
        return picked;
    }

    @Override
    public void visit(EventInfo experiment) {
        Long testId = experiment.getRecord().getTestId();
        int start = filled.containsKey(testId) ? filled.get(testId) : 0;
        int end = start + experiment.getWeight();
        filled.put(testId, end);
        // Example: weights 30 and 70 give the ranges 0-29 and 30-99, and a hash of -7 maps through
        // floorMod to 93, which picks the second variant. The same user, session and test always
        // produce the same bucket.
        int bucket = Math.floorMod((runner.userId + '/' + runner.sessionToken + '/' + testId).hashCode(), 100);
        picked = bucket >= start && bucket < end;
    }
}
