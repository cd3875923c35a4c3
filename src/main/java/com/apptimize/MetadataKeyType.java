/*
 * Kinds used to group metadata keys when the store merges by kind.
 */
package com.apptimize;

public enum MetadataKeyType {
    USER, ATTRIBUTE, SYSTEM
}
