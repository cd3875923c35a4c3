/*
 * Receives the previous and the new fetch result when the data changes.
 */
package com.apptimize;

interface DataListener {
    void onDataChanged(FetchResult oldResult, FetchResult newResult);
}
