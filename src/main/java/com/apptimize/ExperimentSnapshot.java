/*
 * Timestamped numeric value that also carries a list of weighted pages.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

public class ExperimentSnapshot extends TimestampedValue {

    /**
     * getEntries returns a read-only view over this list, so later changes to the list passed in
     * still show through.
     */
    private List<WeightedPage> entries;

    public ExperimentSnapshot(long timestamp, double numericValue, List<WeightedPage> entries) {
        super(timestamp, numericValue);
        this.entries = entries;
    }

    public List<WeightedPage> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
