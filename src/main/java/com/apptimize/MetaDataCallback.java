package com.apptimize;

import java.util.Set;

class MetaDataCallback extends BatchCallback
{
    final ConfigManager2 configManager;
    final StateStore metaMetaDataManager;
    final int sequenceNumber;
    final BatchCallback completionCallback;
    final ExperimentState newMetaMetaData;
    final ExperimentData newMetaData;
    final ConfigSnapshot previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final EvaluationContext filterState;

    MetaDataCallback(ConfigManager2 paramConfigManager, StateStore paramStateStore, int paramInt, BatchCallback paramBatchCallback, ExperimentState paramExperimentState1, ExperimentData paramExperimentData, ConfigSnapshot paramConfigSnapshot, Set paramSet, boolean paramBoolean, EvaluationContext paramEvaluationContext)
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
    public void onSuccess()
    {
        ExperimentState localExperimentState = this.metaMetaDataManager.getMetaMetaData();
        if ((localExperimentState != null) && (localExperimentState.getMetaData().getSequenceNumber() > this.sequenceNumber) && (localExperimentState.getSignature() != null) && (ConditionValidator.currentSignature().equals(localExperimentState.getSignature())))
        {
            this.completionCallback.onFailure();
            return;
        }
        this.metaMetaDataManager.setMetaMetaData(this.newMetaMetaData);
        ConfigManager2.access$300(this.configManager, this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.forSequence(this.sequenceNumber));
        this.completionCallback.onSuccess();
    }

    @Override
    public void onFailure()
    {
        this.completionCallback.onFailure();
    }
}
