/*
 * Names the two kinds of instant update, WINNER and INSTANT_UPDATE.
 */
package com.apptimize;

public enum InstantUpdateType {
    WINNER,
    INSTANT_UPDATE
}
