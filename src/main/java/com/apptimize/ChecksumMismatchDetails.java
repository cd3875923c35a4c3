/*
 * Error-detail map filled once at construction from the logger's task: its name, the process name,
 * and the received and local checksums.
 */
package com.apptimize;

import java.util.HashMap;

class ChecksumMismatchDetails extends HashMap<String, Object> {
    // Hidden keys, like the other error-detail maps.
    private static final String[] KEYS = {"", "", "", ""};

    final ChecksumMismatchLogger logger;

    ChecksumMismatchDetails(ChecksumMismatchLogger logger, String processName) {
        this.logger = logger;
        put(KEYS[0], logger.task.name);
        put(KEYS[1], processName);
        put(KEYS[2], logger.task.msgChecksum);
        put(KEYS[3], logger.task.myChecksum);
    }
}
