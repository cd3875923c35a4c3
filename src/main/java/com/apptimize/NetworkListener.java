/*
 * Callbacks for when a network becomes available and when it is lost.
 */
package com.apptimize;

interface NetworkListener {
    void onAvailable();

    void onLost();
}
