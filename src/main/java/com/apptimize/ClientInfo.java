/*
 * Builds the user agent: sdkVersion S and osVersion O give "AndroidSdk/S (Android O)".
 */
package com.apptimize;

final class ClientInfo {
    final String sdkVersion;
    final String osVersion;

    ClientInfo(String sdkVersion, String osVersion) {
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
    }

    String userAgent() {
        return "AndroidSdk/" + sdkVersion + " (Android " + osVersion + ")";
    }
}
