/*
 * Checked exception signalling that the SDK's background thread could not be started.
 */
package com.apptimize;

class ThreadHelperNotInitializedException extends Exception {
    ThreadHelperNotInitializedException() {
        super("SDK thread could not be started");
    }
}
