package com.jalrorel.game.artofwar2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the web servers that the game reaches over HTTP, which are outside this program:
 * a small HTTP server on 127.0.0.1, at a free port, that answers each GET with the file of that
 * path in its folder (404 where there is none). It serves the ad slide list and its images, and
 * map packs. It also stands for the HTTP licence server: every other request, such as the
 * licence check's POST, is refused with 403, so it grants no licence. The test or runner that
 * needs it starts it and points the settings at url(name).
 */
public final class LocalServer {
  private final HttpServer server;
  private final File folder;

  public LocalServer(File folder) throws IOException {
    this.folder = folder.getCanonicalFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  /** The address under which the file of that name in the folder is served. */
  public String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    try (InputStream request = exchange.getRequestBody()) {
      request.readAllBytes();
    }
    File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
    byte[] body = null;
    int code = 403;
    if ("GET".equals(exchange.getRequestMethod())) {
      code = 404;
      if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
        body = Files.readAllBytes(file.toPath());
        code = 200;
      }
    }
    exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) {
        out.write(body);
      }
    }
  }
}
