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

    MetaDataCallback(ConfigStateManager paramConfigManager, StateStore paramStateStore, int paramInt, BatchCallback paramBatchCallback, ExperimentState paramExperimentState1, ExperimentData paramExperimentData, ConfigSnapshot paramConfigSnapshot, Set paramSet, boolean paramBoolean, EvaluationContext paramEvaluationContext)
    {
        this.configManager = paramConfigManager;
        this.metaMetaDataManager = paramStateStore;
        this.sequenceNumber = paramInt;
        this.completionCallback = paramBatchCallback;
        this.newMetaMetaData = paramExperimentState1;
        this.newMetaData = paramExperimentData;
        this.previousResultsV3 = paramConfigSnapshot;
        this.variantsForced = paramSet;
        this.variantsForcedShowHotfixes = paramBoolean;
        this.filterState = paramEvaluationContext;
    }

    @Override
    public void proceed()
    {
        ExperimentState localExperimentState = this.metaMetaDataManager.getState();
        if ((localExperimentState != null) && (localExperimentState.getPayload().getVersion() > this.sequenceNumber) && (localExperimentState.getSignature() != null) && (ConditionValidator.currentSignature().equals(localExperimentState.getSignature())))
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
