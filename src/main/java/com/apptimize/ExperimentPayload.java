/*
 * Abstract base exposing a version number and an endpoint list, which ExperimentData implements.
 */
package com.apptimize;

import java.util.List;

/**
 * Versioned content of an ExperimentState; a newer version replaces the stored one.
 */
abstract class ExperimentPayload {
    abstract int getVersion();

    abstract List<String> getEndpoints();
}
