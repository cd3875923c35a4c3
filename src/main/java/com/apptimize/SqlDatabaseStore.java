/*
 * Creates its EventDatabase lazily on the first provide call and returns that same instance
 * afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Hands out the event database of one environment, opened on first use.
 */
class SqlDatabaseStore implements SnapshotProvider {
    private final Context context;
    private final Environment environment;
    private final ThreadPoolExecutor executor;
    private EventDatabase database;

    SqlDatabaseStore(Context context, Environment environment, ThreadPoolExecutor executor) {
        this.context = context;
        this.environment = environment;
        this.executor = executor;
    }

    @Override
    public synchronized EventStorage provide() {
        if (database == null) {
            database = new EventDatabase(context, environment, executor);
        }
        return database;
    }
}
