/*
 * At class load, builds a table that maps each log level's enum ordinal to a fixed number, from 1
 * for VERBOSE through 5 for ERROR.
 */
package com.apptimize;

class LogLevelMapping {
    /**
     * Sized from values(), so a level not assigned below keeps the default 0. Each assignment is
     * guarded on its own against NoSuchFieldError, so a missing constant skips only its own entry.
     */
    static final int[] logLevelIndexes = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            logLevelIndexes[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndexes[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndexes[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndexes[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndexes[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
