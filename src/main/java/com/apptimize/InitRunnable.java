/*
 * Bundles the inputs for SDK initialization (app key, context, properties, options, API client,
 * guid, SDK parameters and developer-mode checker) and, when run, posts an InitTask built from
 * itself to MainThreadExecutor. Running it only schedules the work. The fields are final, fixed at
 * construction, and reach InitTask through the reference to this runnable.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class InitRunnable extends BaseRunnable {
  final String appKey;
  final Context context;
  final Properties configurableProperties;
  final ApptimizeOptions options;
  final ApiClient apiClient;
  final String guid;
  final SdkParametersManager sdkParametersManager;
  final DeveloperModeChecker developerModeChecker;

  @Override
  public void run() {
    MainThreadExecutor.post(new InitTask(this));
  }

  InitRunnable(final String appKey, final Context context, final Properties configurableProperties, final ApptimizeOptions options, final ApiClient apiClient, final String guid, final SdkParametersManager sdkParametersManager, final DeveloperModeChecker developerModeChecker) {
    this.appKey = appKey;
    this.context = context;
    this.configurableProperties = configurableProperties;
    this.options = options;
    this.apiClient = apiClient;
    this.guid = guid;
    this.sdkParametersManager = sdkParametersManager;
    this.developerModeChecker = developerModeChecker;
  }
}
