/*
 * Holds the TLS settings: a protocol name, the key store path and password for the client's own
 * certificate, the trust store path and password, and optional cipher suite names. Nothing is
 * validated or copied. Every field starts null, and each setter stores exactly the reference it is
 * given.
 */
package com.lanbelor.hl7v3.ssl;

/**
 * The settings of a {@link CustomSSLSocketFactory}; the certificates are key store file paths.
 */
public class SSLConfiguration {

  private String protocol;
  /**
   * A key store file path rather than a certificate; SslClient leaves it null when no key store
   * argument is given.
   */
  private String privateCertificate;
  /**
   * Kept as a String and converted by callers, for example to a char array for KeyStore loading.
   */
  private String privateCertificatePassword;
  private String trustedCertificate;
  private String trustedCertificatePassword;
  /**
   * The same array is stored and returned, so later changes to the caller's array show through.
   */
  private String[] ciphersuites;

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getPrivateCertificate() {
    return privateCertificate;
  }

  public void setPrivateCertificate(String privateCertificate) {
    this.privateCertificate = privateCertificate;
  }

  public String getPrivateCertificatePassword() {
    return privateCertificatePassword;
  }

  public void setPrivateCertificatePassword(String privateCertificatePassword) {
    this.privateCertificatePassword = privateCertificatePassword;
  }

  public String getTrustedCertificate() {
    return trustedCertificate;
  }

  public void setTrustedCertificate(String trustedCertificate) {
    this.trustedCertificate = trustedCertificate;
  }

  public String getTrustedCertificatePassword() {
    return trustedCertificatePassword;
  }

  public void setTrustedCertificatePassword(String trustedCertificatePassword) {
    this.trustedCertificatePassword = trustedCertificatePassword;
  }

  public String[] getCiphersuites() {
    return ciphersuites;
  }

  public void setCiphersuites(String[] ciphersuites) {
    this.ciphersuites = ciphersuites;
  }
}
