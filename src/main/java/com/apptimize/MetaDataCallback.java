/*
 * Finishes a batch step that commits newly fetched metadata: proceed either rejects the data as
 * stale or stores the new state and applies the new data, then hands on to the completion
 * callback. All inputs are fixed at construction, and onFailure passes a failure straight through.
 */
package com.apptimize;

import java.util.Set;

class MetaDataCallback extends BatchCallback
{
    final ConfigStateManager configManager;
    final StateStore metaMetaDataManager;
    final int sequenceNumber;
    final BatchCallback completionCallback;
    final ExperimentState newMetaMetaData;
    final ExperimentData newMetaData;
    final ConfigSnapshot previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final EvaluationContext filterState;

    MetaDataCallback(ConfigStateManager configManager, StateStore metaMetaDataManager, int sequenceNumber, BatchCallback completionCallback, ExperimentState newMetaMetaData, ExperimentData newMetaData, ConfigSnapshot previousResultsV3, Set variantsForced, boolean variantsForcedShowHotfixes, EvaluationContext filterState)
    {
        this.configManager = configManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.completionCallback = completionCallback;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
    }

    @Override
    public void proceed()
    {
        ExperimentState storedState = this.metaMetaDataManager.getState();
        // New data is rejected when the stored state has a newer version and carries the current
        // signature. For example, a stored version of 7, a sequenceNumber of 5 and matching
        // signatures fail the completion callback, and nothing is stored. A null state, a null
        // signature or a mismatch lets the new data through, and it is stored before it is
        // applied.
        if ((storedState != null) && (storedState.getPayload().getVersion() > this.sequenceNumber) && (storedState.getSignature() != null) && (ConditionValidator.currentSignature().equals(storedState.getSignature())))
        {
            this.completionCallback.onFailure();
            return;
        }
        this.metaMetaDataManager.store(this.newMetaMetaData);
        this.configManager.prepareAndApply(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.withVersion(this.sequenceNumber));
        this.completionCallback.proceed();
    }

    @Override
    public void onFailure()
    {
        this.completionCallback.onFailure();
    }
}
