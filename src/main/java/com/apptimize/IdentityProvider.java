/*
 * An immutable pair of id strings, fixed at construction and never checked or changed here.
 */
package com.apptimize;

/**
 * The ids that identify this installation and user in the stored state.
 */
final class IdentityProvider {
    private final String primaryId;
    private final String secondaryId;

    IdentityProvider(String primaryId, String secondaryId) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    String getPrimaryId() {
        return primaryId;
    }

    String getSecondaryId() {
        return secondaryId;
    }
}
