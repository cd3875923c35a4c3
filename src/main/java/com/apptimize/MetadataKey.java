/*
 * Names the separate metadata maps the store keeps and tags each with a kind, so the store can
 * merge every map of one kind into a single result.
 */
package com.apptimize;

public enum MetadataKey {
    USER_METADATA(MetadataKeyType.USER),
    USER_ATTRIBUTES(MetadataKeyType.USER),
    USER_STATE(MetadataKeyType.USER),
    USER_PREFERENCES(MetadataKeyType.USER),
    ATTRIBUTES(MetadataKeyType.ATTRIBUTE),
    CUSTOM_ATTRIBUTES(MetadataKeyType.ATTRIBUTE),
    TARGETING_METADATA(MetadataKeyType.ATTRIBUTE),
    VARIANT_IDS(MetadataKeyType.SYSTEM);

    final MetadataKeyType type;

    MetadataKey(MetadataKeyType type) {
        this.type = type;
    }
}
