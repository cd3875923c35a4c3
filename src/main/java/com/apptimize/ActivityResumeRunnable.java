package com.apptimize;

import android.app.Activity;

class ActivityResumeRunnable extends BaseRunnable {
  final ActivityLifecycleDispatcher wrapper;
  final Activity activity;
  final ApptimizeManager outer;

  @Override
  public void run() {
    this.wrapper.onActivityCreated(this.activity, null);
    this.wrapper.onActivityResumed(this.activity);
  }

  ActivityResumeRunnable(final ApptimizeManager outer, final ActivityLifecycleDispatcher wrapper, final Activity activity) {
    this.outer = outer;
    this.wrapper = wrapper;
    this.activity = activity;
  }
}
