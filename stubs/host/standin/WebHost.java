/*
 * Stand-in for the web hosts the app names with fixed http:// addresses (terms of service, privacy
 * policy, update download). It serves the files kept in stubs/web/<host>/<path> ("index.html" for a
 * path ending in "/"). It listens on a free port of 127.0.0.1 and sets the JVM settings
 * http.proxyHost and http.proxyPort to it, which point those names at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class WebHost {

  private static HttpServer server;

  /** Starts the host once per process and points the JVM's http proxy settings at it. */
  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    File root = new File(System.getProperty("webhost.root", "stubs/web"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  private static void serve(File root, HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    String host = uri.getHost() != null ? uri.getHost()
        : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
    String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
    File file = new File(new File(root, host), path);
    boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
    byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
    exchange.sendResponseHeaders(found ? 200 : 404, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
