/*
 * Wraps one SQLite transaction on an EventDatabase. The constructor opens the writable database
 * and begins the transaction, and every write, delete, insert and count runs inside it through
 * EventDatabase helpers. commit only marks the transaction successful, and close ends it. Callers
 * must call commit before close, or endTransaction rolls every change back.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * One write transaction on the event database.
 */
class EventDatabaseWriter implements StorageWriter {
    private final EventDatabase database;
    private final SQLiteDatabase db;

    EventDatabaseWriter(EventDatabase database) {
        this.database = database;
        this.db = database.openWritableDatabase();
        this.db.beginTransaction();
    }

    @Override
    public void write(String key, String value) {
        // Deleting before inserting lets write replace any earlier value for the key within the
        // same transaction.
        database.deleteKeyValue(db, key);
        database.insertKeyValue(db, key, value);
    }

    @Override
    public void delete(String key) {
        database.deleteKeyValue(db, key);
    }

    @Override
    public void insert(List<SerializableEvent> events) {
        database.insertEvents(db, events);
    }

    @Override
    public void remove(List<JSONObject> events) {
        database.deleteEvents(db, events);
    }

    @Override
    public int count() {
        return database.countEvents(db);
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
