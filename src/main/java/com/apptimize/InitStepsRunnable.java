/*
 * Runs the SDK initializer's set-up steps in a fixed order, from threads, storage and network
 * through events, visuals and developer mode, and ends with finishSetUp.
 */
package com.apptimize;

class InitStepsRunnable extends BaseRunnable {
  final SdkInitializer outer;

  @Override
  public void run() {
    int counter = SdkInitializer.counter;
    this.outer.setUpThreads();
    this.outer.setUpStorage();
    this.outer.setUpNetwork();
    this.outer.setUpListeners();
    this.outer.setUpMetadata();
    this.outer.setUpExperiments();
    this.outer.setUpEvents();
    this.outer.setUpVisuals();
    this.outer.setUpDeveloperMode();
    this.outer.finishSetUp();
    // SdkInitializer.counter is bumped only when BaseRunnable.flags is nonzero.
    if (BaseRunnable.flags != 0) {
      counter++;
      SdkInitializer.counter = counter;
    }
  }

  InitStepsRunnable(final SdkInitializer outer) {
    this.outer = outer;
  }
}
