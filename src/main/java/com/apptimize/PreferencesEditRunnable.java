/*
 * Applies a caller-supplied change to the SharedPreferences obtained from the store. The modifier
 * receives both the current preferences and an editor, and the edit is written with commit.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferencesEditRunnable extends BaseRunnable {
  final Context appContext;
  final PreferencesModifier modifier;
  final PrefStore store;

  PreferencesEditRunnable(final PrefStore store, final Context appContext, final PreferencesModifier modifier) {
    this.store = store;
    this.appContext = appContext;
    this.modifier = modifier;
  }

  @Override
  public void run() {
    final SharedPreferences preferences = this.store.getPreferences(this.appContext);
    // Disk writes are allowed only around the edit and the synchronous commit; the saved policy is
    // restored in finally even if the modifier throws.
    final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
    try {
      final SharedPreferences.Editor editor = preferences.edit();
      this.modifier.modify(preferences, editor);
      editor.commit();
    }
    finally {
      StrictMode.setThreadPolicy(threadPolicy);
    }
  }
}
