/*
 * Supplies the SDK version string as a header value.
 */
package com.apptimize;

final class HeaderValues {
    private HeaderValues() {
    }

    static String value() {
        return AppUtils.getSdkVersion();
    }
}
