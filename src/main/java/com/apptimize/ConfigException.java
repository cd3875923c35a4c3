/*
 * Unchecked, so it propagates without throws clauses.
 */
package com.apptimize;

/**
 * Invalid or unusable configuration data.
 */
class ConfigException extends RuntimeException {
    ConfigException(String message) {
        super(message);
    }
}
