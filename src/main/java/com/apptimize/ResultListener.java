/*
 * Two callbacks: one with each result and its snapshot, and one with the old and new FetchResult
 * and the kind of change between them.
 */
package com.apptimize;

/**
 * Receives each evaluated configuration of ConfigStateManager, on the SDK thread.
 */
interface ResultListener {
    /**
     * @param snapshot the metrics left to send with the new results; null when the results were only refreshed
     */
    void onResults(FetchResult result, ConfigSnapshot snapshot);

    void onChanged(FetchResult old, FetchResult now, ChangeKind kind);
}
