package com.apptimize;

class SetupAgainTask extends BaseRunnable {
    final boolean val$setupAgain;

    SetupAgainTask(boolean setupAgain) {
        this.val$setupAgain = setupAgain;
    }

    @Override
    public void run() {
        new SetupAgainRunnable(this).run();
    }
}
