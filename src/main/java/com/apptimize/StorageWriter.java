/*
 * Storage operations: key-value write and delete, batch insert and removal of events, a count, and
 * explicit commit and close.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event storage; nothing is kept unless commit() is called before close().
 */
public interface StorageWriter {
    void write(String key, String value);

    void delete(String key);

    void insert(List<SerializableEvent> events);

    void remove(List<JSONObject> events);

    int count();

    void commit();

    void close();
}
