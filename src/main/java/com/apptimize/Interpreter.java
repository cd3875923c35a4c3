/*
 * Collects, over every visited EventInfo, the union of the keys its targeting rules yield for one
 * evaluation context; resultsOf returns the live set, not a copy.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Interpreter implements FilterContext {
    private final EvaluationContext context;
    private final Set<String> results = new HashSet<>();

    Interpreter(EvaluationContext context) {
        this.context = context;
    }

    @Override
    public void visit(EventInfo info) {
        List<TargetingRule> conditions = info.getConditions();
        // An EventInfo with no conditions adds no keys.
        if (conditions == null) {
            return;
        }
        for (TargetingRule rule : conditions) {
            results.addAll(rule.getKeys(context));
        }
    }

    static Set<String> resultsOf(Interpreter interpreter) {
        return interpreter.results;
    }
}
