/*
 * When run, replays a lifecycle start for the stored activity: it reports the activity to the
 * dispatcher as created, with no saved-state bundle, and then as resumed, in that order.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeRunnable extends BaseRunnable {
  final ActivityLifecycleDispatcher dispatcher;
  final Activity activity;
  final ApptimizeManager manager;

  @Override
  public void run() {
    this.dispatcher.onActivityCreated(this.activity, null);
    this.dispatcher.onActivityResumed(this.activity);
  }

  ActivityResumeRunnable(final ApptimizeManager manager, final ActivityLifecycleDispatcher dispatcher, final Activity activity) {
    this.manager = manager;
    this.dispatcher = dispatcher;
    this.activity = activity;
  }
}
