/*
 * Keeps one fixed default URL constant and returns it from defaultUrl; the class cannot be
 * instantiated.
 */
package com.apptimize;

final class Endpoints {
    // The default dashboard address is one of the hidden (empty) strings.
    private static final String DEFAULT_URL = "";

    private Endpoints() {
    }

    static String defaultUrl() {
        return DEFAULT_URL;
    }
}
