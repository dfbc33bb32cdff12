/*
 * Checks one certificate's revocation status by running the JDK PKIX validator on a one-element
 * path anchored at its issuer. Callers get an instance, set both certificates with the setters,
 * and then call checkValidity. Each call builds a fresh validator and checker, so no validation
 * state carries over between calls.
 */
package com.lanbelor.security.certificate.ocsp;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Asks the OCSP responder named in a certificate whether the certificate is revoked.
 */
public final class OCSPClient {

  private X509Certificate certificateToCheck;

  private X509Certificate issuer;

  private OCSPClient() {
  }

  /** Gets a new instance. */
  public static OCSPClient getInstance() {
    return new OCSPClient();
  }

  public void setCertificateToCheck(X509Certificate certificateToCheck) {
    this.certificateToCheck = certificateToCheck;
  }

  public void setIssuer(X509Certificate issuer) {
    this.issuer = issuer;
  }

  /**
   * Checks the certificate over OCSP, without falling back to CRLs.
   *
   * @return true when it is good, false when it is revoked
   * @throws Exception when there is no responder, it can't be reached or its answer is bad
   */
  public boolean checkValidity() throws Exception {
    CertPathValidator validator = CertPathValidator.getInstance("PKIX");
    PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
    // With only NO_FALLBACK set, the checker keeps its default preference for OCSP and fails
    // instead of trying CRLs when OCSP gives no answer.
    checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
    // The issuer is the sole trust anchor with no name constraints, so only a certificate signed
    // directly by it can validate.
    PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(issuer, null)));
    // Revocation checking stays enabled in these parameters, so this checker is used in place of
    // the validator's default revocation handling.
    params.addCertPathChecker(checker);
    try {
      validator.validate(CertificateFactory.getInstance("X.509")
          .generateCertPath(List.of(certificateToCheck)), params);
      return true;
    } catch (CertPathValidatorException e) {
      // Only a revoked status maps to false. Every other failure is rethrown, including expiry or
      // a signature mismatch, because PKIX checks those too.
      if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
        return false;
      }
      throw e;
    }
  }
}
