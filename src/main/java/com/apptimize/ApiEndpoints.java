/*
 * Holds the metadata and realtime addresses, read from the setup properties under the keys
 * metadata_url and realtime_url. A key missing from the properties leaves its address null.
 */
package com.apptimize;

import java.util.Properties;

final class ApiEndpoints {
    static final String METADATA_URL = "metadata_url";
    static final String REALTIME_URL = "realtime_url";

    private final String metadataUrl;
    private final String realtimeUrl;

    ApiEndpoints(String metadataUrl, String realtimeUrl) {
        this.metadataUrl = metadataUrl;
        this.realtimeUrl = realtimeUrl;
    }

    static ApiEndpoints fromProperties(Properties properties) {
        return new ApiEndpoints(properties.getProperty(METADATA_URL), properties.getProperty(REALTIME_URL));
    }

    String getMetadataUrl() {
        return metadataUrl;
    }

    String getRealtimeUrl() {
        return realtimeUrl;
    }
}
