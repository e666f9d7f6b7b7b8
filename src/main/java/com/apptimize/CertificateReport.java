package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** The details of a signing certificate, sent with the diagnostic event. */
class CertificateReport extends HashMap<String, String> {
    final X509Certificate certificate;

    CertificateReport(X509Certificate certificate) {
        this.certificate = certificate;
        // The only entry maps the subject's name to the issuer's name.
        put(certificate.getSubjectX500Principal().getName(), certificate.getIssuerX500Principal().getName());
    }
}
