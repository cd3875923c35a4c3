/*
 * Two-state enum consulted when an event is recorded.
 */
package com.apptimize;

/**
 * Whether recording an event also asks for an upload right away.
 */
enum UploadPolicy {
    BATCHED,
    IMMEDIATE
}
