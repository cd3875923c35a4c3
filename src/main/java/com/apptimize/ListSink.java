/*
 * Records every visited EventInfo in visit order, duplicates included, so isFirstOfTest can look
 * variants up by test id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the visited experiment variants in data order.
 */
class ListSink implements FilterContext {
    private final List<EventInfo> items = new ArrayList<EventInfo>();

    @Override
    public void visit(EventInfo experiment) {
        items.add(experiment);
    }

    /**
     * Whether the variant is the first one collected for its test.
     */
    boolean isFirstOfTest(EventInfo experiment) {
        for (EventInfo item : items) {
            if (item.getRecord().getTestId().equals(experiment.getRecord().getTestId())) {
                // The scan stops at the first item that shares the test id, and identity rather
                // than equals decides; a variant that was never collected gives false.
                return item == experiment;
            }
        }
        return false;
    }
}
