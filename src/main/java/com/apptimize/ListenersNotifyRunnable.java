package com.apptimize;

import java.util.List;

class ListenersNotifyRunnable extends BaseRunnable {
  final List listenersCopy;
  final ExperimentController outer;

  @Override
  public void run() {
    synchronized (this) {
      this.outer.dispatchExperimentsProcessed(this.listenersCopy);
    }
  }

  ListenersNotifyRunnable(final ExperimentController outer, final List listenersCopy) {
    this.outer = outer;
    this.listenersCopy = listenersCopy;
  }
}
