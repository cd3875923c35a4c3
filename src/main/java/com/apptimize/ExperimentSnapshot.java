package com.apptimize;

import java.util.Collections;
import java.util.List;

public class ExperimentSnapshot extends TimestampedValue {

    private List<WeightedPage> entries;

    public ExperimentSnapshot(long _refCount, double _numericValue, List<WeightedPage> e) {
        super(_refCount, _numericValue);
        entries = e;
    }

    public List<WeightedPage> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
