/*
 * Hands a snapshot list of listeners to the experiment controller so it can report that
 * experiments were processed.
 */
package com.apptimize;

import java.util.List;

class ListenersNotifyRunnable extends BaseRunnable {
  final List listenersCopy;
  final ExperimentController controller;

  @Override
  public void run() {
    // The lock is this runnable instance, so it excludes only other threads that synchronize on
    // the same instance.
    synchronized (this) {
      this.controller.dispatchExperimentsProcessed(this.listenersCopy);
    }
  }

  ListenersNotifyRunnable(final ExperimentController controller, final List listenersCopy) {
    this.controller = controller;
    this.listenersCopy = listenersCopy;
  }
}
