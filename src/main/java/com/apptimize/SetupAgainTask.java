/*
 * Carries a setupAgain flag and, when run, hands itself to a new SetupAgainRunnable.
 */
package com.apptimize;

class SetupAgainTask extends BaseRunnable {
    final boolean setupAgain;

    SetupAgainTask(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        new SetupAgainRunnable(this).run();
    }
}
