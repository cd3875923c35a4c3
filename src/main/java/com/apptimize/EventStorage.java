/*
 * Storage that hands out a reader and a transactional writer once initialize has run.
 */
package com.apptimize;

/**
 * The on-disk store of events and key/value state.
 */
public interface EventStorage {
    void initialize();

    RecordStore openReader();

    StorageWriter openWriter();
}
