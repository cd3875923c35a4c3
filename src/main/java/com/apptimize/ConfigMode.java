package com.apptimize;

/**
 * The enum that SwitchMapHolder maps for a switch outside this package's sources.
 */
enum ConfigMode {
    FIRST,
    SECOND,
    THIRD
}
