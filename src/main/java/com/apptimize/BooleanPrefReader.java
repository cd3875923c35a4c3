/*
 * Reads one boolean preference on whatever thread runs it and puts the result in a shared
 * AtomicReference, so the caller can collect the value after the run finishes.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPrefReader extends BaseRunnable {
  final Context appContext;
  final String key;
  final boolean defValue;
  final AtomicReference value;
  final PrefStore prefStore;

  @Override
  public void run() {
    // Disk reads are allowed only for this lookup; the previous policy is saved so the finally
    // block restores it even if the lookup throws.
    final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
    try {
      this.value.set(this.prefStore.getPreferences(this.appContext).getBoolean(this.key, this.defValue));
    }
    finally {
      StrictMode.setThreadPolicy(threadPolicy);
    }
  }

  BooleanPrefReader(final PrefStore prefStore, final AtomicReference value, final Context appContext, final String key, final boolean defValue) {
    this.prefStore = prefStore;
    this.value = value;
    this.appContext = appContext;
    this.key = key;
    this.defValue = defValue;
  }
}
