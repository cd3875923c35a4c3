package com.apptimize;

/**
 * A source of events carried with experiment data.
 */
public interface EventSink {
}
