/*
 * Builds the SDK initializer from the request's fields, publishes it as Apptimize.initializer, and
 * only then runs the init steps on the current thread.
 */
package com.apptimize;

class InitTask extends BaseRunnable {
    final InitRunnable request;

    InitTask(InitRunnable request) {
        this.request = request;
    }

    @Override
    public void run() {
        SdkInitializer initializer = new SdkInitializer(request.appKey, request.context, request.configurableProperties, request.options,
                request.apiClient, request.guid, request.sdkParametersManager, request.developerModeChecker);
        // Publishing comes before the steps run, so code reached from them can find the
        // initializer.
        Apptimize.initializer = initializer;
        new InitStepsRunnable(initializer).run();
    }
}
