/*
 * Carries the user id and session token that the bucketing stage hashes, and each of its accept
 * methods returns true.
 */
package com.apptimize;

/**
 * The visitor of the main evaluation pass, for one user and session.
 */
class PipelineRunner extends EventFilter {
    final String userId;
    final String sessionToken;

    PipelineRunner(String userId, String sessionToken, CompositeStep root) {
        super(root);
        this.userId = userId;
        this.sessionToken = sessionToken;
    }

    @Override
    boolean accept(EventInfo experiment) {
        return true;
    }

    @Override
    boolean accept(InstantUpdateRecord update) {
        return true;
    }

    @Override
    boolean accept(CustomEvent setting) {
        return true;
    }
}
