/*
 * Implements the visitor side of FilterContext. setGate must be called before the first visit, or
 * isActive is called on null.
 */
package com.apptimize;

/**
 * Puts the settings nodes that the gate lets through into the collector.
 */
class ValueEvaluator implements FilterContext {
    private final ValueCollector collector;
    private SecondaryStage gate;

    ValueEvaluator(ValueCollector collector) {
        this.collector = collector;
    }

    void setGate(SecondaryStage gate) {
        this.gate = gate;
    }

    @Override
    public void visit(CustomEvent setting) {
        if (gate.isActive(setting)) {
            collector.add(setting);
        }
    }
}
