/*
 * Opens the database and begins a transaction in the constructor, and every read uses that same
 * handle. commit only marks the transaction successful and close ends it, so close must always be
 * called, after commit if the transaction is to succeed.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * A read session on the existing database, run as one transaction.
 */
class ReadyStore implements RecordStore {
    private final EventDatabase database;
    private final SQLiteDatabase db;

    ReadyStore(EventDatabase database) {
        this.database = database;
        this.db = database.openWritableDatabase();
        this.db.beginTransaction();
    }

    @Override
    public JSONObject readState() {
        return database.readLatestConfig(db);
    }

    @Override
    public int count() {
        return database.countEvents(db);
    }

    @Override
    public List<JSONObject> readEvents() {
        return database.readAllEvents(db);
    }

    @Override
    public String read(String key) {
        return database.readValue(db, key);
    }

    @Override
    public void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
