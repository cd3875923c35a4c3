/*
 * The private constructor prevents any instance, so only the type itself is used.
 */
package com.apptimize;

/**
 * Never instantiated: gives a constructor a distinct signature.
 */
final class ConstructorAccessMarker {
    private ConstructorAccessMarker() {
    }
}
