/*
 * Answers every read as empty: no state, zero events, an empty list and null for every key. Commit
 * and close do nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The read session handed out while the database file is still being created: it reads as empty.
 */
class SetupStore implements RecordStore {
    final EventDatabase database;

    SetupStore(EventDatabase database) {
        this.database = database;
    }

    @Override
    public JSONObject readState() {
        return null;
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public List<JSONObject> readEvents() {
        // Returns a fresh mutable list on each call, so a caller that adds to it does not affect
        // later reads.
        return new ArrayList<JSONObject>();
    }

    @Override
    public String read(String key) {
        return null;
    }

    @Override
    public void commit() {
    }

    @Override
    public void close() {
    }
}
