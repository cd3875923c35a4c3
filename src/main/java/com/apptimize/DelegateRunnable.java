package com.apptimize;

class DelegateRunnable extends BaseRunnable {
  final DelayedAction outer;

  @Override
  public void run() {
    this.outer.perform();
  }

  DelegateRunnable(final DelayedAction outer) {
    this.outer = outer;
  }
}
