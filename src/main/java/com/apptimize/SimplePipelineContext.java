/*
 * Fills caller-supplied maps and a list as experiments and instant updates are visited. The first
 * definition of a variable name wins and is never overwritten, so visiting order decides
 * precedence. Experiment variables also record the supplying experiment id in participations,
 * while instant-update variables record none. setSink and setContext must be called before an
 * experiment is visited.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The simple pass: the variables of each targeted test's first variant and of the instant updates become local variables.
 */
class SimplePipelineContext implements FilterContext {
    private final Map<String, VariableValue> pendingVars;
    private final Map<String, Long> participations;
    private final List<ExperimentInfo> activeExperiments;
    private ListSink sink;
    private ContextHolder context;

    SimplePipelineContext(Map<String, VariableValue> pendingVars, Map<String, Long> participations,
                          List<ExperimentInfo> activeExperiments, AppContext config) {
        this.pendingVars = pendingVars;
        this.participations = participations;
        this.activeExperiments = activeExperiments;
    }

    void setSink(ListSink sink) {
        this.sink = sink;
    }

    void setContext(ContextHolder context) {
        this.context = context;
    }

    @Override
    public void visit(EventInfo experiment) {
        // Skips the variant unless the context matched and the sink reports it as the first of its
        // test, so at most one variant per test, as the sink judges, contributes.
        if (!context.matched() || !sink.isFirstOfTest(experiment)) {
            return;
        }
        for (Map.Entry<String, VariableValue> variable : experiment.getVariables().entrySet()) {
            if (!pendingVars.containsKey(variable.getKey())) {
                pendingVars.put(variable.getKey(), variable.getValue());
                participations.put(variable.getKey(), experiment.getId());
            }
        }
        // contains compares with equals, so an info already in the list is not added twice. A null
        // info is skipped.
        if (experiment.getInfo() != null && !activeExperiments.contains(experiment.getInfo())) {
            activeExperiments.add(experiment.getInfo());
        }
    }

    @Override
    public void visit(InstantUpdateRecord update) {
        if (update.getVariables() == null) {
            return;
        }
        for (ConfigConstants variable : update.getVariables()) {
            // Entries that are not VariableValue are ignored.
            if (variable instanceof VariableValue && !pendingVars.containsKey(((VariableValue) variable).getName())) {
                pendingVars.put(((VariableValue) variable).getName(), (VariableValue) variable);
            }
        }
    }
}
