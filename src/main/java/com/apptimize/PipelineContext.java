/*
 * A visitor that records the results for each experiment and instant update the gate reports as
 * active, writing into collections the caller supplies. A variable is taken only when output.claim
 * accepts its name. setOutput and setGate must be called before any visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the result of the main evaluation pass from the nodes the gate lets through.
 */
class PipelineContext implements FilterContext {
    private final Map<Long, TestEntry> currentValues;
    private final Map<Long, TestEntry> usedValues;
    private final Set<Long> activeIds;
    private final Map<String, VariableValue> activeVars;
    private final Map<String, Long> participations;
    private final List<ExperimentInfo> currentExperiments;
    private DefaultOutput output;
    private SecondaryStage gate;

    /**
     * The collections are stored as given rather than copied, so visiting fills the caller's own
     * maps, set and list.
     */
    PipelineContext(Map<Long, TestEntry> currentValues, Map<Long, TestEntry> usedValues, Set<Long> activeIds,
                    Map<String, VariableValue> activeVars, Map<String, Long> participations,
                    List<ExperimentInfo> currentExperiments, AppContext context) {
        this.currentValues = currentValues;
        this.usedValues = usedValues;
        this.activeIds = activeIds;
        this.activeVars = activeVars;
        this.participations = participations;
        this.currentExperiments = currentExperiments;
    }

    void setOutput(DefaultOutput output) {
        this.output = output;
    }

    void setGate(SecondaryStage gate) {
        this.gate = gate;
    }

    @Override
    public void visit(EventInfo experiment) {
        if (!gate.isActive(experiment)) {
            return;
        }
        long id = experiment.getId();
        // The experiment counts as active even when none of its variables is claimed.
        activeIds.add(id);
        for (Map.Entry<String, VariableValue> variable : experiment.getVariables().entrySet()) {
            if (output.claim(variable.getKey())) {
                activeVars.put(variable.getKey(), variable.getValue());
                participations.put(variable.getKey(), id);
            }
        }
        // Each info is added once, and a null info is skipped.
        if (experiment.getInfo() != null && !currentExperiments.contains(experiment.getInfo())) {
            currentExperiments.add(experiment.getInfo());
        }
        TestEntry entry = currentValues.get(id);
        // Keeps the existing entry for this id if there is one; otherwise it creates a new entry
        // from the record's test name.
        usedValues.put(id, entry != null ? entry : new TestEntry(id, experiment.getRecord().getTestName()));
    }

    @Override
    public void visit(InstantUpdateRecord update) {
        if (!gate.isActive(update) || update.getVariables() == null) {
            return;
        }
        for (ConfigConstants variable : update.getVariables()) {
            // Only variable values are taken, and other constants are skipped. Updates record no
            // participation and no active id.
            if (variable instanceof VariableValue && output.claim(((VariableValue) variable).getName())) {
                activeVars.put(((VariableValue) variable).getName(), (VariableValue) variable);
            }
        }
    }
}
