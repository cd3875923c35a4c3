/*
 * Takes a runnable on completion and supplies an EvaluationContext.
 */
package com.apptimize;

interface TagCallback {
    void complete(Runnable task);

    EvaluationContext getEvaluationContext();
}
