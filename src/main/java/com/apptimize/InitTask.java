package com.apptimize;

class InitTask extends BaseRunnable {
    final InitRunnable outer;

    InitTask(InitRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        SdkInitializer initializer = new SdkInitializer(outer.appKey, outer.context, outer.configurableProperties, outer.options,
                outer.apiClient, outer.guid, outer.sdkParametersManager, outer.developerModeChecker);
        Apptimize.initializer = initializer;
        new InitStepsRunnable(initializer).run();
    }
}
