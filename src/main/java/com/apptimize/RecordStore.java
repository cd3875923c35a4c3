/*
 * Reads the stored state, an event count, the stored events and keyed string values, and ends the
 * read with commit and close.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read session on the event storage; callers commit after reading and always close.
 */
public interface RecordStore {
    JSONObject readState();

    int count();

    List<JSONObject> readEvents();

    String read(String key);

    void commit();

    void close();
}
