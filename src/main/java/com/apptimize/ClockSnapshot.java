/*
 * Holds a last run time as a plain mutable field, with no volatile or locking.
 */
package com.apptimize;

class ClockSnapshot {
    long lastRunTime;
}
