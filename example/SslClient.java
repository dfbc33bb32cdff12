/*
 * Opens one TLS connection through CustomSSLSocketFactory, sends a bare HTTP/1.0 GET and prints
 * the first response line, then the negotiated protocol and cipher suite. The command-line
 * arguments fill an SSLConfiguration first, and the factory is built from it only afterwards.
 */
import com.lanbelor.hl7v3.ssl.CustomSSLSocketFactory;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import javax.net.ssl.SSLSocket;

/** Arguments: host port trustStore trustPassword [keyStore keyPassword [cipher,suites]]. */
public class SslClient {

  public static void main(String[] args) throws Exception {
    SSLConfiguration configuration = new SSLConfiguration();
    configuration.setTrustedCertificate(args[2]);
    configuration.setTrustedCertificatePassword(args[3]);
    // The key store is used only when both its path and password are given and the path is
    // non-empty. An empty fifth argument therefore skips it while still letting a seventh argument
    // set ciphers.
    if (args.length > 5 && !args[4].isEmpty()) {
      configuration.setPrivateCertificate(args[4]);
      configuration.setPrivateCertificatePassword(args[5]);
    }
    if (args.length > 6) {
      // Split on commas with no trimming, so "A,B" gives two suites and "A, B" keeps the leading
      // space in the second name.
      configuration.setCiphersuites(args[6].split(","));
    }
    try (SSLSocket socket = (SSLSocket) new CustomSSLSocketFactory(configuration)
        .createSocket(args[0], Integer.parseInt(args[1]))) {
      OutputStream out = socket.getOutputStream();
      // HTTP/1.0 lets the server close after answering, and only the first response line is read.
      out.write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
      out.flush();
      System.out.println(new BufferedReader(
          new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine());
      System.out.println(socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite());
    }
  }
}
