package com.apptimize;

/**
 * Supplies an {@link EventStorage}.
 */
public interface SnapshotProvider {
    EventStorage provide();
}
