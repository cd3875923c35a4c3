/*
 * Two-valued tag passed with each result change to ResultListener.onChanged through
 * ChangeDispatchTask.
 */
package com.apptimize;

/**
 * Whether a new FetchResult was computed here or restored from another process.
 */
enum ChangeKind {
    RESTORED,
    UPDATED
}
