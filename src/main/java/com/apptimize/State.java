/*
 * Names six states, from STOPPED through CONNECTING and CONNECTED to CLOSING and WAITING.
 */
package com.apptimize;

enum State {
    STOPPED,
    STARTED,
    CONNECTING,
    CONNECTED,
    CLOSING,
    WAITING
}
