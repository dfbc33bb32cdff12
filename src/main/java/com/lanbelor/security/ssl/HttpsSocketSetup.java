/*
 * Loads key store files of the JVM's default type and turns them into key or trust managers, using
 * each factory's default algorithm. Both public methods go through load, which closes the file
 * even when reading it fails.
 */
package com.lanbelor.security.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds key and trust managers from key store files.
 */
public final class HttpsSocketSetup {

  /**
   * Created eagerly; the class holds no fields, so one instance serves every caller.
   */
  private static final HttpsSocketSetup INSTANCE = new HttpsSocketSetup();

  private HttpsSocketSetup() {
  }

  /** Gets the instance. */
  public static HttpsSocketSetup getInstance() {
    return INSTANCE;
  }

  /** Gets the key managers of a key store; one password opens the store and its keys. */
  public KeyManager[] getPrivateKeyManager(String keyStorePath, char[] password) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // One char array unlocks the store and recovers the private keys, so a key protected by a
    // different password fails here.
    kmf.init(load(keyStorePath, password), password);
    return kmf.getKeyManagers();
  }

  /** Gets the trust managers of a trust store. */
  public TrustManager[] getTrustedKeyManager(String trustStorePath, char[] password)
      throws Exception {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(load(trustStorePath, password));
    return tmf.getTrustManagers();
  }

  private static KeyStore load(String path, char[] password) throws Exception {
    // Only files in the default key store type load; a file of another format makes load throw.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (FileInputStream in = new FileInputStream(path)) {
      ks.load(in, password);
    }
    return ks;
  }
}
