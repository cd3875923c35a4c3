package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferencesEditRunnable extends BaseRunnable {
  final Context appContext;
  final PreferencesModifier modifier;
  final PrefStore outer;

  PreferencesEditRunnable(final PrefStore outer, final Context appContext, final PreferencesModifier modifier) {
    this.outer = outer;
    this.appContext = appContext;
    this.modifier = modifier;
  }

  @Override
  public void run() {
    final SharedPreferences preferences = this.outer.getPreferences(this.appContext);
    final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
    try {
      final SharedPreferences.Editor edit = preferences.edit();
      this.modifier.modify(preferences, edit);
      edit.commit();
    }
    finally {
      StrictMode.setThreadPolicy(threadPolicy);
    }
  }
}
