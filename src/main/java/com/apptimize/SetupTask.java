/*
 * Its single step opens the writable database, so that cost falls on whichever thread executes
 * this task.
 */
package com.apptimize;

/**
 * Creates the database tables in the background.
 */
class SetupTask extends BaseRunnable {
    final EventDatabase database;

    SetupTask(EventDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        database.openWritableDatabase();
    }
}
