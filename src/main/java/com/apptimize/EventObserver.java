/*
 * Callbacks that ExperimentController makes when a code block is used or an event is tracked.
 */
package com.apptimize;

import java.util.Map;

interface EventObserver {
    void onCodeBlockUsed(long codeBlockId);

    void onEvent(String name, EventType type, Map<String, Object> args);
}
