/*
 * Adapts a DelayedAction to a runnable; running it just calls the action's perform method.
 */
package com.apptimize;

class DelegateRunnable extends BaseRunnable {
  final DelayedAction action;

  @Override
  public void run() {
    this.action.perform();
  }

  DelegateRunnable(final DelayedAction action) {
    this.action = action;
  }
}
