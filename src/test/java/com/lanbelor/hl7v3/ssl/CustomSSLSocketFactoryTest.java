/*
 * Integration tests that run real openssl processes. A shell script writes keys into a temporary
 * directory, one OCSP responder is started for the whole class, and each test starts its own
 * s_server on a free port. Exceptions thrown on handshake listener threads are caught by a default
 * uncaught-exception handler and queued for the tests to poll. All spawned processes are destroyed
 * after the class finishes.
 */
package com.lanbelor.hl7v3.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the factory against openssl s_server and an openssl ocsp responder on loopback.
 */
public class CustomSSLSocketFactoryTest {

  /**
   * Every started openssl process, so stopProcesses can end them even after a failed test.
   */
  private static final List<Process> PROCESSES = new ArrayList<>();
  /**
   * Filled by the default handler installed in setup; each test polls only the error it expects.
   */
  private static final BlockingQueue<Throwable> LISTENER_ERRORS = new LinkedBlockingQueue<>();
  private static File keys;

  @BeforeClass
  public static void makeKeysAndStartResponder() throws Exception {
    keys = Files.createTempDirectory("keys").toFile();
    int port = freePort();
    // The script receives the key directory and the responder port; a nonzero exit fails setup
    // before any server starts.
    assertEquals(0, new ProcessBuilder("bash", "example/make-keys.sh", keys.getPath(), "" + port)
        .inheritIO().start().waitFor());
    // With -ignore_err the responder keeps serving after a malformed request instead of exiting.
    start(port, List.of("openssl", "ocsp", "-index", "index.txt", "-port", "" + port,
        "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem", "-ignore_err"));
    // Applies to every thread without its own handler, including the JDK thread that notifies
    // handshake listeners.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> LISTENER_ERRORS.add(e));
  }

  private static int freePort() throws Exception {
    // Binding to port 0 lets the OS pick an unused port, which is released on close so openssl can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @AfterClass
  public static void stopProcesses() {
    PROCESSES.forEach(Process::destroy);
  }

  private static void start(int port, List<String> command) throws Exception {
    // Each log is named after its port, so the readiness check reads only that process's output.
    File log = new File(keys, port + ".log");
    PROCESSES.add(new ProcessBuilder(command).directory(keys).redirectErrorStream(true)
        .redirectOutput(log).start());
    // Both openssl servers print ACCEPT once listening. After 100 polls of 100 ms, about ten
    // seconds, the assertion fails and shows the log as its message.
    for (int i = 0; !Files.readString(log.toPath()).contains("ACCEPT"); i++) {
      assertTrue(Files.readString(log.toPath()), i < 100);
      Thread.sleep(100);
    }
  }

  /**
   * The certificate argument names a .pem and .key pair in the key directory; -www answers a GET
   * with an HTTP/1.0 200 status page.
   */
  private static int server(String certificate, String... options) throws Exception {
    int port = freePort();
    List<String> command = new ArrayList<>(List.of("openssl", "s_server", "-accept", "" + port, "-www",
        "-cert", certificate + ".pem", "-key", certificate + ".key"));
    command.addAll(List.of(options));
    start(port, command);
    return port;
  }

  /**
   * Every test starts from the trust store alone and adds a key store or cipher suites itself.
   */
  private static SSLConfiguration configuration() {
    SSLConfiguration configuration = new SSLConfiguration();
    configuration.setTrustedCertificate(new File(keys, "trust.p12").getPath());
    configuration.setTrustedCertificatePassword("changeit");
    return configuration;
  }

  /** Returns closed or the answer's first line, once the listener ran, and the cipher suite. */
  private static String request(CustomSSLSocketFactory factory, int port) throws Exception {
    try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", port)) {
      socket.startHandshake();
      // Joining the handshake notification thread waits for the factory's listener, which may
      // close the socket, before the socket's state is read.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().equals("HandshakeCompletedNotify-Thread")) {
          thread.join();
        }
      }
      // Read before the closed check; the finished handshake's suite is still reported after the
      // listener closes the socket.
      String suite = " " + socket.getSession().getCipherSuite();
      if (socket.isClosed()) {
        return "closed" + suite;
      }
      socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine() + suite;
    }
  }

  @Test
  public void configuredCipherSuitesAndOcspCheckApplyToEachSocket() throws Exception {
    SSLConfiguration configuration = configuration();
    // The first request shows the configured suite is used. The second shows that setCipherSuites
    // on the factory changes later sockets.
    configuration.setCiphersuites(new String[] {"TLS_AES_128_GCM_SHA256"});
    CustomSSLSocketFactory factory = new CustomSSLSocketFactory(configuration);
    assertEquals("HTTP/1.0 200 ok TLS_AES_128_GCM_SHA256",
        request(factory, server("good", "-cert_chain", "ca.pem")));
    factory.setCipherSuites(new String[] {"TLS_CHACHA20_POLY1305_SHA256"});
    assertEquals("closed TLS_CHACHA20_POLY1305_SHA256",
        request(factory, server("revoked", "-cert_chain", "ca.pem")));
    // The revoked server certificate made the listener throw on its own thread, and the default
    // handler queued that error.
    assertTrue(LISTENER_ERRORS.poll().getMessage().contains("Server certificate is invalid"));
  }

  @Test
  public void clientCertificateFromKeyStoreIsAccepted() throws Exception {
    SSLConfiguration configuration = configuration();
    configuration.setPrivateCertificate(new File(keys, "client.p12").getPath());
    configuration.setPrivateCertificatePassword("changeit");
    // -Verify 1 makes s_server demand a client certificate that chains to ca.pem, so a 200 answer
    // shows the key store was presented.
    int port = server("good", "-cert_chain", "ca.pem", "-Verify", "1", "-CAfile", "ca.pem");
    assertTrue(request(new CustomSSLSocketFactory(configuration), port).startsWith("HTTP/1.0 200 ok"));
  }

  @Test
  public void forcedCheckOfShortChainAndWrongTrustPasswordFail() throws Exception {
    // Set only around the first request and cleared in finally, so other tests run without it.
    // Without -cert_chain the server sends a chain of one certificate.
    System.setProperty("spirit.ocsp.forceCheck", "true");
    try {
      assertTrue(request(new CustomSSLSocketFactory(configuration()), server("good")).startsWith("closed"));
    } finally {
      System.clearProperty("spirit.ocsp.forceCheck");
    }
    assertTrue(LISTENER_ERRORS.poll().getMessage().contains("forceCheck"));
    SSLConfiguration configuration = configuration();
    // A wrong trust store password makes the constructor fail, with the load error kept as the
    // SSLException's cause.
    configuration.setTrustedCertificatePassword("wrong");
    try {
      new CustomSSLSocketFactory(configuration);
      fail();
    } catch (SSLException e) {
      assertNotNull(e.getCause());
    }
  }
}
