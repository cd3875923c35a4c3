/*
 * Flags combined in an EnumSet; any subset may be set at once.
 */
package com.apptimize;

/**
 * Stages of the metadata refresh that ConfigManager keeps as a pending set.
 */
enum ConfigKeys {
    IN_PROGRESS,
    PENDING,
    COMPLETE,
    FETCHING,
    PROCESSING,
    DOWNLOADING,
    OUTDATED
}
