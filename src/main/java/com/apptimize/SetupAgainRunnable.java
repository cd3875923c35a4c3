/*
 * Clears cached SDK state and, when the task asks for it, repeats setup with the saved context,
 * app key and properties. It logs the setupAgain flag, replaces the cached values map and clears
 * the current config, and it needs a saved setup state before doing anything more. The rebuild
 * creates a fresh API client, developer-mode checker and SDK parameters from the saved properties
 * and passes them to setupInternal.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class SetupAgainRunnable extends BaseRunnable {
  final SetupAgainTask task;
  private static final String[] messages;

  static {
    // Index 0 is the prefix for the info log of the setupAgain flag; index 1 is the error message
    // logged when thread helpers are not initialized.
    messages = new String[] { decode(""), decode("") };
  }

  // XOR-decodes a hidden string literal
  private static String decode(final String value) {
    // The mask cycles by index modulo 5; for example, index 10 leaves remainder 0 and uses mask
    // 67.
    final char[] chars = value.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 67;
          break;
        case 1:
          mask = 66;
          break;
        case 2:
          mask = 31;
          break;
        case 3:
          mask = 94;
          break;
        default:
          mask = 118;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    return new String(chars).intern();
  }

  @Override
  public void run() {
    Log2.info(Apptimize.TAG, messages[0] + this.task.setupAgain);
    // The cached values and the current config are reset even when setupState is null or
    // setupAgain is false.
    Apptimize.cachedValues = new HashMap();
    Apptimize.currentConfig = null;
    if (Apptimize.setupState != null) {
      final Context context = Apptimize.setupState.getContext();
      final String appKey = Apptimize.setupState.getAppKey();
      // checkState runs before the setupAgain test, so it happens on every reset that has saved
      // state.
      Apptimize.setupState.checkState();
      if (this.task.setupAgain) {
        try {
          final Properties properties = Apptimize.setupState.getProperties();
          final String guid = AppUtils.getGuid(context, Apptimize.environment);
          final ApiEndpoints endpoints = ApiEndpoints.fromProperties(properties);
          final ClientInfo clientInfo = new ClientInfo(AppUtils.getSdkVersion(), AppUtils.getOsVersion());
          final ApiClient apiClient = new ApiClient(endpoints, new SecureRandom(), clientInfo, appKey, Apptimize.environment, Apptimize.apiSettings);
          final String developerModeSetting = Apptimize.developerModeSetting(properties);
          final DeveloperModeChecker developerModeChecker = new DeveloperModeChecker(context, Apptimize.environment, developerModeSetting, guid, appKey, apiClient, Apptimize.setupState.getDevModeCallback(), Apptimize.setupState.getDevModeListener());
          // Developer mode is applied from the checker's status before setupInternal runs.
          Apptimize.applyDeveloperMode(guid, developerModeChecker.getStatus());
          final SdkParametersManager sdkParametersManager = new SdkParametersManager(Apptimize.environment, PropertyParser.parseSdkParameters(properties));
          Apptimize.setupInternal(context, appKey, guid, apiClient, developerModeChecker, Apptimize.setupState.getOptions(), properties, sdkParametersManager);
        }
        catch (ThreadHelperNotInitializedException e) {
          Log.e(Apptimize.TAG, messages[1], e);
        }
      }
    }
  }

  SetupAgainRunnable(final SetupAgainTask task) {
    this.task = task;
  }
}
