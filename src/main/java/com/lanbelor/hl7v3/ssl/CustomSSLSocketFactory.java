/*
 * Builds an SSLContext from an SSLConfiguration and hands out sockets from its factory, so each
 * socket this class creates is set up in one place. The constructor picks the protocol, gets key
 * and trust managers from HttpsSocketSetup and keeps the cipher list. Every createSocket overload
 * then passes its socket to setSocketAttributes, which applies that list and adds a handshake
 * listener. The listener asks OCSPClient about the peer's first certificate, with the second as
 * issuer, and any rejection closes the socket and throws a RuntimeException.
 */
package com.lanbelor.hl7v3.ssl;

import com.lanbelor.security.certificate.ocsp.OCSPClient;
import com.lanbelor.security.ssl.HttpsSocketSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The Class CustomSSLSocketFactory.
 */
public final class CustomSSLSocketFactory extends SSLSocketFactory {
  
  /** The Constant DEFAULT_PROTOCOL. */
  private static final String DEFAULT_PROTOCOL = "TLS";
    
  /** The delegate. */
  private SSLSocketFactory delegate;
  
  /** The cipher suites. */
  private String[] cipherSuites;
  
  /**
   * Instantiates a new custom SSL socket factory.
   *
   * @param configuration the configuration
   * @throws SSLException the SSL exception 
   */
  public CustomSSLSocketFactory(SSLConfiguration configuration) throws SSLException {
    try {
      SSLContext sslCtx;
      // A null, empty or blank protocol such as "  " trims to length 0 and falls back to
      // DEFAULT_PROTOCOL.
      if (configuration.getProtocol() != null 
          && configuration.getProtocol().trim().length() > 0) {
        sslCtx = SSLContext.getInstance(configuration.getProtocol());
      } else {
        sslCtx = SSLContext.getInstance(DEFAULT_PROTOCOL);
      }
  
      // Stays null when no private certificate is configured, and SSLContext.init then uses the
      // provider's default key manager instead of a key from this configuration.
      KeyManager[] km = null;
      if (configuration.getPrivateCertificate() != null) {
          km = HttpsSocketSetup
            .getInstance()
            .getPrivateKeyManager(
                      configuration.getPrivateCertificate(), 
                              configuration.getPrivateCertificatePassword().toCharArray());
      }
  
      // Trust managers are built on every path, so a null trusted-certificate password fails here
      // and is rethrown by the catch below as SSLException.
      TrustManager[] tm = HttpsSocketSetup
        .getInstance()
        .getTrustedKeyManager(
                    configuration.getTrustedCertificate(), 
                    configuration.getTrustedCertificatePassword().toCharArray());
      // init must run before getSocketFactory, and the new SecureRandom serves this context alone.
      sslCtx.init(km, tm, new SecureRandom());
      delegate = sslCtx.getSocketFactory();
    
      // Stored unchecked, so an unsupported suite name fails only later, in
      // setEnabledCipherSuites, when a socket is created.
      cipherSuites = configuration.getCiphersuites();
    } catch (Exception e) {
      // Any Exception above, checked or runtime, becomes one SSLException with the original as
      // cause.
      throw new SSLException("An Exception Occurred when trying to create an SSLSocketFactory", e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getDefaultCipherSuites() {
    // Reports the delegate's defaults, not the configured cipherSuites, so it can differ from what
    // created sockets enable.
    return delegate.getDefaultCipherSuites();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    // The cast holds because SSLContext factories create SSLSockets; here s is an already
    // connected socket, and autoClose decides whether closing the SSL layer also closes s.
    SSLSocket ret = (SSLSocket)delegate.createSocket(s, host, port, autoClose);
    setSocketAttributes(ret);
    return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    SSLSocket ret = (SSLSocket)delegate.createSocket(host, port);
    setSocketAttributes(ret);
    return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException, UnknownHostException {
    SSLSocket ret = (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
    setSocketAttributes(ret);
    return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocket ret = (SSLSocket)delegate.createSocket(host, port);
    setSocketAttributes(ret);
    return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    SSLSocket ret = (SSLSocket)delegate.createSocket(address, port, localAddress, localPort);
    setSocketAttributes(ret);
    return ret;
  }
  
  /**
   * Sets the cipher suites.
   *
   * @param cipherSuites The new cipher suites
   */
  public void setCipherSuites(String[] cipherSuites) {
    // Only sockets created afterwards see the new list; a null or empty list brings back the
    // delegate's defaults for them.
    this.cipherSuites = cipherSuites;
  }
  
  /**
   * So all Socket creation methods can have the attributes set.
   *
   * @param s The SSLSocket
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void setSocketAttributes(SSLSocket s) throws IOException {
    if (s != null) {
      // An empty or null list leaves the default suites enabled rather than disabling them all.
      if (cipherSuites != null && cipherSuites.length > 0) {
        s.setEnabledCipherSuites(cipherSuites);
      }
      // The check runs only after a handshake has completed, and again after each later handshake
      // on the same socket.
      s.addHandshakeCompletedListener((HandshakeCompletedEvent event) -> {
          try {
              // The peer's own certificate is at index 0 and its issuer at index 1, so at least
              // two entries are needed to check it.
              if (event.getPeerCertificates() != null
                      && event.getPeerCertificates().length >= 2) {
                  OCSPClient client = OCSPClient.getInstance();
                  client.setCertificateToCheck((X509Certificate) event
                          .getPeerCertificates()[0]);
                  client.setIssuer((X509Certificate) event
                          .getPeerCertificates()[1]);

                  try {
                      // Both a false result and any error from the check close the socket and end
                      // as a RuntimeException. The inner throw is wrapped again by the catch below.
                      if (!client.checkValidity()) {
                          throw new RuntimeException(
                                  "Server certificate is invalid");
                      }
                  } catch (Exception e) {
                      throw closed(s, new RuntimeException(e));
                  }
              } else {
                  // A short chain is accepted without OCSP unless the spirit.ocsp.forceCheck
                  // property is "true", ignoring case.
                  if (Boolean.getBoolean("spirit.ocsp.forceCheck")) {
                      System.err.println("OCSP Is set to forceCheck, but either there are no certificate or the chain len is bigger than 1. Exception");
                      throw closed(s, new RuntimeException("OCSP Is set to forceCheck, but either there are no certificate or the chain len is bigger than 1. Exception"));
                  }
              }
          } catch (SSLPeerUnverifiedException e1) {
              // getPeerCertificates throws this when the peer was not authenticated, and the
              // socket is then closed like any other rejection.
              throw closed(s, new RuntimeException(
                      "Unable to retrieve peer Certificates", e1));
          }
      });
    }
  }

  /** Closes the socket, which the listener's exception leaves open, and returns e. */
  private static RuntimeException closed(SSLSocket s, RuntimeException e) {
    // If close itself fails, its IOException is attached to e as suppressed, so the original
    // reason still reaches the caller.
    try {
      s.close();
    } catch (IOException closeError) {
      e.addSuppressed(closeError);
    }
    return e;
  }

}
