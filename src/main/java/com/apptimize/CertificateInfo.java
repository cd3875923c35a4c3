/*
 * Map summary of an X.509 certificate: subject and issuer names, serial number in hex, and
 * validity bounds as epoch milliseconds.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

class CertificateInfo extends HashMap<String, Object> {
    CertificateInfo(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        // Radix 16, so serial 255 becomes "ff".
        put("serial", certificate.getSerialNumber().toString(16));
        put("notBefore", certificate.getNotBefore().getTime());
        put("notAfter", certificate.getNotAfter().getTime());
    }
}
