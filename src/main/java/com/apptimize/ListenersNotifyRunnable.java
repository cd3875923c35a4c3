package com.apptimize;

import java.util.List;

class ListenersNotifyRunnable extends BaseRunnable {
  final List listenersCopy;
  final ExperimentManager2 outer;

  @Override
  public void run() {
    synchronized (this) {
      this.outer.dispatchExperimentsProcessed(this.listenersCopy);
    }
  }

  ListenersNotifyRunnable(final ExperimentManager2 outer, final List listenersCopy) {
    this.outer = outer;
    this.listenersCopy = listenersCopy;
  }
}
