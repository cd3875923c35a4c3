/*
 * Declares what an integration answers: whether it is active, its endpoint, and values put under a
 * key as either a map or an array.
 */
package com.apptimize;

import java.util.Map;

/**
 * An optional analytics integration that receives the tests the user takes part in.
 */
interface ExperimentFilter {
    boolean isActive();

    String getEndpoint();

    void putValue(String key, Map<String, String> values);

    void putValue(String key, String[] values);
}
